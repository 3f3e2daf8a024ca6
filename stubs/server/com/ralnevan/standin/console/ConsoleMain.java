/*
 * Stand-in for the Unity engine's start: runs the start console (StartConsole) through JUnit's runner,
 * so that Robolectric hosts the app, and exits with its result.
 */
package com.ralnevan.standin.console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class ConsoleMain {

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = JUnitCore.runClasses(StartConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // exit, so that threads the app left running (timers, the server) do not keep the JVM up
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
