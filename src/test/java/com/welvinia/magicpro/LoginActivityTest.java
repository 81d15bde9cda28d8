/*
 * Robolectric tests for the login screen. A fresh LoginActivity is built before each test, and the
 * signIn helper fills both fields and presses the login button. They cover a good sign-in against
 * the stub server; refusals for blank fields, bad credentials and an expired account; guest entry;
 * and the registration link. The shared EMAIL constant is also used by HomeActivityTest to sign
 * in.
 */
package com.welvinia.magicpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.SharedData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHarness {
    static final String EMAIL = "demo@reports.example";

    LoginActivity login;

    @Before
    public void setUp() {
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    private void signIn(String email, String password) {
        login.emailEditText.setText(email);
        login.passwordEditText.setText(password);
        login.loginButton.performClick();
    }

    @Test
    public void signInOpensHomeAndRemembersTheAccount() {
        AppHarness.SERVER.setAccountLevel(EMAIL, 1);
        // The spaces around the address check that it is trimmed, since the stored email below has
        // none.
        signIn(" " + EMAIL + " ", "demo1234");
        AppHarness.waitFor(login::isFinishing);

        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EMAIL, SharedData.getSharedInstance().userEmail);
        // Role value the shared data must hold after this level 1 account signs in.
        assertEquals(4095, SharedData.getSharedInstance().dataRoles);
        // A second login screen shows the remembered email but an empty password, and the
        // preferences file named MagicPro holds no saved password.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(EMAIL, again.emailEditText.getText().toString());
        assertEquals("", again.passwordEditText.getText().toString());
        assertFalse(again.getSharedPreferences("MagicPro", 0).contains("previousPassword"));
    }

    @Test
    public void signInIsRefusedWithoutEmailPasswordOrValidCredentials() {
        // Errors are checked in turn on one screen: an email of only spaces, then an empty
        // password, then a password the stub server rejects. None of them starts another activity.
        signIn("  ", "demo1234");
        assertEquals("You must enter your email address", AppHarness.waitForAlert("Error"));
        signIn(EMAIL, "");
        assertEquals("You must enter your password", AppHarness.waitForAlert("Error"));
        signIn(EMAIL, "wrong");
        assertEquals("Invalid credentials", AppHarness.waitForAlert("Error"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void expiredAccountGetsTheStatusMessageAndStaysOut() {
        // A level 4 account is reported as expired: the status alert appears, and the screen
        // neither starts home nor finishes.
        AppHarness.SERVER.setAccountLevel(EMAIL, 4);
        signIn(EMAIL, "demo1234");

        assertTrue(AppHarness.waitForAlert("Account Status").contains("your account has expired"));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void guestOpensHomeWithoutTheLastUser() {
        // A prior user is planted so the test can see guest entry clear it.
        SharedData.getSharedInstance().userEmail = EMAIL;
        login.guestButton.performClick();

        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedData.getSharedInstance().userEmail);
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerOpensTheRegistrationPage() {
        login.registerButton.performClick();

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The registration page is opened as a view intent for the URL from the string resources.
        assertEquals(Uri.parse(login.getString(R.string.registration_url)), intent.getData());
    }
}
