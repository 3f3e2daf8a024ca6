/*
 * Stand-in for the Unity engine's start: runs the start console (StartConsole) through JUnit's runner,
 * so that Robolectric hosts the app, and exits with its result.
 */
package com.ralnevan.standin.console;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class ConsoleMain {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            // the stand-in maps the app's push hosts to this machine through the JDK's hosts file, which a JVM
            // takes only from its start: run the console in a JVM started with it
            StringBuilder cp = new StringBuilder();
            // android-all as the tests have it: the build's copy without its org.apache.http classes
            cp.append(new File("target/robolectric/android-all-15-robolectric-14663667-2.jar").getAbsolutePath());
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                File file = new File(url.toURI());
                if (!file.getName().startsWith("android-all-")) cp.append(File.pathSeparator).append(file);
            }
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Djdk.net.hosts.file=" + new File("target", "hosts").getAbsolutePath(),
                    "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.offline=true",
                    "-Drobolectric.dependency.dir=" + new File("target", "robolectric").getAbsolutePath(), "-cp", cp.toString(), ConsoleMain.class.getName())
                    .inheritIO().start();
            System.exit(p.waitFor());
        }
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
