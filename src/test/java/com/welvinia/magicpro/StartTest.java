/*
 * Checks that starting SplashActivity empties the shared cookie store, installs the shared cookie
 * manager as the JVM's default CookieHandler, and starts LoginActivity.
 */
package com.welvinia.magicpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void splashClearsCookiesAndOpensLogin() throws Exception {
        // A cookie is planted first, so the emptiness check proves the splash screen cleared the
        // store rather than finding it already empty.
        SharedData.getSharedInstance().getCookieManager().getCookieStore().add(new URI("http://reports.example"), new HttpCookie("session", "old"));

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        assertTrue(SharedData.getSharedInstance().getCookieManager().getCookieStore().getCookies().isEmpty());
        assertEquals(SharedData.getSharedInstance().getCookieManager(), CookieHandler.getDefault());
        // The intent the splash screen started must name LoginActivity as its component.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
