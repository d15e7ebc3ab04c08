/*
 * Gives logging entry points whose bodies are empty, so every call is discarded; one-argument
 * logDump forwards to the two-argument form with an empty tag.
 */
package com.quarirex.ramakrishna.utils;

public class Logger {

    public static void log(String s) {
    }

    public static void log(Class cls, String s) {
    }

    public static void log(String tag, String message) {
    }

    public static void log(String tag, String message, Throwable e) {
    }

    public static void logDump(String message) {
        logDump("", message);
    }

    public static void logDump(String tag, String message) {
    }
}
