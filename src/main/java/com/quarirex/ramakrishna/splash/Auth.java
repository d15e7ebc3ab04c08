/*
 * Read-only sign-in answer: the session token, a toast text and language, version and launch
 * flags, ad and donation switches, and the nested Project and Dialog the splash screen acts on.
 */
package com.quarirex.ramakrishna.splash;

import com.quarirex.ramakrishna.models.Dialog;
import com.quarirex.ramakrishna.models.Project;

/**
 * The sign endpoint's answer, filled by Gson.
 */
public class Auth {
    private String token;
    private String toast;
    private String language;
    /**
     * With Gson's default naming, these two are read from keys spelled isFirstLaunch and
     * isVersionOk, prefix included.
     */
    private boolean isFirstLaunch;
    private boolean isVersionOk;
    private boolean showAd;
    private boolean showDonationButton;
    private Project project;
    private Dialog dialog;

    public String getToken() {
        return token;
    }

    public String getToast() {
        return toast;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isFirstLaunch() {
        return isFirstLaunch;
    }

    public boolean isVersionOk() {
        return isVersionOk;
    }

    public boolean isShowAd() {
        return showAd;
    }

    public boolean isShowDonationButton() {
        return showDonationButton;
    }

    public Project getProject() {
        return project;
    }

    public Dialog getDialog() {
        return dialog;
    }
}
