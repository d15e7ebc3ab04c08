/*
 * Two read-only values, the project's name and store link, nested in the sign-in answer.
 */
package com.quarirex.ramakrishna.models;

/**
 * The project of a sign-in answer.
 */
public class Project {
    private String name;
    private String playstoreUrl;

    public String getName() {
        return name;
    }

    public String getPlaystoreUrl() {
        return playstoreUrl;
    }
}
