/*
 * Runs the app through the console with the server set to send welcome info and taps the auto
 * login. It checks that the completed login brings up FirstWelcomeDialog with its title and button
 * text, and that the dialog's button then closes it.
 */
package com.ralnevan.android.cn.nativelogin.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevan.standin.console.StartConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstWelcomeDialogTest {

    @Test
    public void welcomeDialogAfterOneClickClosedByItsButton() throws Exception {
        StartConsole console = StartConsole.open();
        try {
            // Set before logging in so the login answer includes the welcome info the dialog
            // shows.
            console.server().setWelcomeInfo(true);
            console.exec("initSDK");
            String out = console.exec("click ralnevan_login_auto_btn");
            assertTrue(out, out.contains("loginComplete") && out.contains("dialog: " + FirstWelcomeDialog.class.getName()));
            assertTrue(out, out.contains("TextView#welcome_title: \"Welcome,") && out.contains("is ready.")
                    && out.contains("TextView#welcome_btn_text: \"Start\""));
            out = console.exec("click welcome_btn");
            // Clicking the dialog's button removes it from the console's output.
            assertFalse(out, out.contains("FirstWelcomeDialog"));
        } finally {
            console.close();
        }
    }
}
