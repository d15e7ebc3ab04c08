/*
 * Runs only StartScreen.launch through JUnitCore, prints every failure's stack trace to standard
 * error, and exits with 0 when the run passed or 1 when it did not.
 */
package com.quarirex.ramakrishna.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: runs the app under Robolectric (StartScreen) and exits with its outcome. */
public class Start {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Request.method(StartScreen.class, "launch"));
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
