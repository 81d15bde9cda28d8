/*
 * Robolectric tests for the home screen's navigation drawer. They check each row's label and start
 * icon, the screen each row opens, and that a short window still shows icons on the rows it lays
 * out. They also check that signing out ends both the local and the server session. The pick
 * helper clicks a drawer row and returns whatever fragment then sits in the content frame, so each
 * test must set home before calling it.
 */
package com.welvinia.magicpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.welvinia.magicpro.api.Responses.GetLoginInfoResponse;
import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.SharedData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppHarness {
    HomeActivity home;

    private Fragment pick(int position) {
        shadowOf(home.navListView).performItemClick(position);
        // Waits on a condition that is already true, so the harness only gets its chance to
        // process work queued by the click before the content frame is read.
        AppHarness.waitFor(() -> true);
        return home.getFragmentManager().findFragmentById(R.id.contentFrame);
    }

    @Test
    public void drawerItemsShowTheirIconsAndScreens() {
        home = Robolectric.setupActivity(HomeActivity.class);
        settle();
        // Rows are checked in drawer order: index 0 is Map and 5 is Sign Out, the same indexes
        // pick uses below.
        String[] labels = {"Map", "About MagicPro", "Contact", "Saved Searches", "Helpful Hints", "Sign Out"};
        int[] icons = {R.drawable.icon_home, R.drawable.icon_about, R.drawable.icon_contact,
                R.drawable.icon_magnifying_glass, R.drawable.icon_helpfulhints, R.drawable.icon_signout};
        for (int i = 0; i < labels.length; i++) {
            TextView item = (TextView) home.navListView.getChildAt(i);
            assertEquals(labels[i], item.getText().toString());
            // The first relative compound drawable is the start-side icon, and the shadow reports
            // the resource it was made from.
            assertEquals(icons[i], shadowOf(item.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        }

        // Each entry is {row index, expected title, expected URL}. Rows 1, 2 and 4 all open a
        // WebViewFragment that shows a title and loads a page from string resources.
        String[][] pages = {{"1", "About Us", home.getString(R.string.content_about_url)},
                {"2", "Contact Us", home.getString(R.string.content_contact_url)},
                {"4", "Helpful Hints", home.getString(R.string.content_helpful_hints_url)}};
        for (String[] page : pages) {
            WebViewFragment fragment = (WebViewFragment) pick(Integer.parseInt(page[0]));
            assertEquals(page[1], ((TextView) fragment.getView().findViewById(R.id.titleTextView)).getText().toString());
            assertEquals(page[2], shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        }
        assertTrue(pick(0) instanceof MapFragment);
        // Row 3 (Saved Searches) starts a separate activity instead of swapping the fragment, so
        // the check is on the next started intent.
        pick(3);
        assertEquals(SavedSearchesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A 200dp-high landscape window lays out fewer than all six rows, and the test checks that the
     * rows shown still get their icon from the start.
     */
    @Test
    @Config(qualifiers = "w640dp-h200dp-land")
    public void shortDrawerStartsWithIconsOnTheRowsThatFit() {
        home = Robolectric.setupActivity(HomeActivity.class);
        settle();
        assertTrue(home.navListView.getChildCount() < 6);
        TextView first = (TextView) home.navListView.getChildAt(0);
        assertEquals(R.drawable.icon_home, shadowOf(first.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
    }

    @Test
    public void signOutEndsTheSessionAndReturnsToSplash() {
        // Level 1 lets the login succeed. Home is then built from the exact intent the login
        // screen started.
        AppHarness.SERVER.setAccountLevel(LoginActivityTest.EMAIL, 1);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.emailEditText.setText(LoginActivityTest.EMAIL);
        login.passwordEditText.setText("demo1234");
        login.loginButton.performClick();
        AppHarness.waitFor(login::isFinishing);
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // Row 5 is Sign Out.
        pick(5);
        AppHarness.waitFor(home::isFinishing);

        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Flags must match exactly: new task plus clear task, so the splash opens in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
        assertEquals("", SharedData.getSharedInstance().userEmail);
        JSONObject[] info = new JSONObject[1];
        // Sets the shared application context before calling WebService directly, outside any
        // activity.
        SharedData.getSharedInstance().applicationContext = RuntimeEnvironment.getApplication();
        new WebService().getLoginInfo(new WebServiceCallback() {
            public void onSuccess(WebServiceConnection request, JSONObject response) {
                info[0] = response;
            }

            public void onError(WebServiceConnection request, Exception ex) {
            }
        });
        AppHarness.waitFor(() -> info[0] != null);
        // A login info reply that parses to null is taken as the sign that the server no longer
        // holds the session.
        assertNull(GetLoginInfoResponse.createFromJSONResponse(info[0]));
    }
}
