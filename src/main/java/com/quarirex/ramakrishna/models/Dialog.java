/*
 * Read-only values of a server-sent dialog, as Gson fills them inside Auth: a title and message,
 * two button labels, and an integer that types the positive button.
 */
package com.quarirex.ramakrishna.models;

/**
 * A dialog that the server asks the splash screen to show.
 */
public class Dialog {
    private String title;
    private String message;
    private String positiveBtn;
    private int positiveBtnType;
    private String negativeBtn;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveBtn() {
        return positiveBtn;
    }

    public int getPositiveBtnType() {
        return positiveBtnType;
    }

    public String getNegativeBtn() {
        return negativeBtn;
    }
}
