/*
 * Exercises the plot detail panel that opens over the map on HomeActivity. setUp enables the GPS
 * provider on Robolectric's location manager, starts HomeActivity, waits for the map fragment to
 * register a location listener, then feeds it a fix and waits until two markers are on the map.
 * tap finds a marker by position, projects it to screen pixels and dispatches a down/up touch pair
 * to the map view, returning once a detail fragment has a view. The tests then check marker
 * colours (black while selected, the orange resource otherwise), the street image, the intents the
 * panel starts, link routing, header animation and saving a search.
 */
package com.welvinia.magicpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.NameValuePairCondition;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailFragmentTest extends AppHarness {
    private HomeActivity home;
    private MapFragment map;

    @Before
    public void setUp() {
        // The provider is enabled before the activity starts, since the wait below depends on the
        // map fragment requesting updates from this manager.
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home = Robolectric.setupActivity(HomeActivity.class);
        map = (MapFragment) home.getFragmentManager().findFragmentById(R.id.contentFrame);
        AppHarness.waitFor(() -> !gps.getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.09);
        fix.setLongitude(-111.22);
        // The fix is stamped with the emulated clock's current elapsed time rather than left at
        // zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(fix);
        // The tests tap these two markers by their exact coordinates, 34.095,-111.215 and
        // 34.082,-111.23.
        AppHarness.waitFor(() -> map.markers.size() == 2);
    }

    @Test
    public void tappedMarkerShowsItsPlotsAndIsSelectedUntilClosed() {
        Marker first = tap(34.095, -111.215);
        ProductDetailFragment detail = map.productDetailFragment;
        // The title joins the marker number and two more lines of the plot's data with newlines.
        assertEquals("Marker: 1\nSample Homes\nJuniper Ridge", detail.titleTextView.getText().toString());
        String html = shadowOf(detail.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<b>Co-Broke %:</b> 3") && html.contains("The Aspen") && html.contains("The Birch"));
        // Selecting a marker turns it black.
        assertEquals(Color.BLACK, MapFragmentTest.colour(first));
        AppHarness.waitFor(() -> detail.mapImageView.getDrawable() instanceof BitmapDrawable);
        Bitmap streetView = ((BitmapDrawable) detail.mapImageView.getDrawable()).getBitmap();
        // The street image is expected at 640 by 400 pixels.
        assertEquals(640, streetView.getWidth());
        assertEquals(400, streetView.getHeight());

        Marker second = tap(34.082, -111.23);
        assertEquals("Marker: 2\nExample Builders\nMesa Vista", map.productDetailFragment.titleTextView.getText().toString());
        // Tapping a second marker replaces the panel: the old fragment is detached, so getActivity
        // is null, the first marker returns to orange, and only the new one is black.
        assertNull(detail.getActivity());
        assertEquals(orange(), MapFragmentTest.colour(first));
        assertEquals(Color.BLACK, MapFragmentTest.colour(second));

        // Closing the panel releases the selection, so the second marker goes back to orange.
        map.productDetailFragment.closeButton.performClick();
        assertEquals(orange(), MapFragmentTest.colour(second));
    }

    @Test
    public void failedMapImageIsToldAndLetsTheMarkerGo() {
        String port = System.getProperty("http.proxyPort");
        // Sending requests to proxy port 1 makes the image download fail to connect; the finally
        // block puts the previous value back so later tests connect normally.
        System.setProperty("http.proxyPort", "1");
        Marker marker;
        try {
            marker = tap(34.095, -111.215);
            assertEquals("There was an error loading the map image", AppHarness.waitForAlert("Error"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // After the failure alert the marker is orange again, meaning it was not left selected.
        assertEquals(orange(), MapFragmentTest.colour(marker));
    }

    @Test
    public void detailOpensMapsEmailAndLinksAndExpands() {
        tap(34.095, -111.215);
        ProductDetailFragment detail = map.productDetailFragment;
        detail.googleMapButton.performClick();
        // With no app resolving the geo intent, the first click starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        // For the marker at 34.095,-111.215 the button must build this geo URI with four decimals;
        // filterEquals compares action, data, type, class and categories but not extras.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:34.0950,-111.2150?q=34.0950,-111.2150"));
        ResolveInfo mapsApp = new ResolveInfo();
        mapsApp.activityInfo = new ActivityInfo();
        mapsApp.activityInfo.packageName = "maps.example";
        mapsApp.activityInfo.name = "maps.example.MapActivity";
        // Registering a resolver for exactly this intent lets the second click launch it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(geo, mapsApp);
        detail.googleMapButton.performClick();
        assertTrue(geo.filterEquals(shadowOf(home).getNextStartedActivity()));

        detail.emailButton.performClick();
        Intent email = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Check These Homes Out!", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body.contains("Click here to view Photo") && body.contains("The Aspen") && body.contains("The Birch"));

        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(detail.webView).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        // The first href in the detail HTML is consumed by the client and opens in a
        // WebViewFragment that replaces contentFrame, with its back button shown.
        assertTrue(shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, link.group(1)));
        AppHarness.waitFor(() -> home.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof WebViewFragment);
        WebViewFragment page = (WebViewFragment) home.getFragmentManager().findFragmentById(R.id.contentFrame);
        assertEquals(link.group(1), shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.backButton.getVisibility());

        // The image is clicked only once mapCoverImageView exists; expanding hides the close
        // button at once, while the header becomes visible only after animation frames have run.
        waitFrames(() -> detail.mapCoverImageView != null);
        detail.mapImageView.performClick();
        assertEquals(View.GONE, detail.closeButton.getVisibility());
        waitFrames(() -> detail.headerContainer.getVisibility() == View.VISIBLE);
        // Back reverses the expansion: the close button returns immediately and the header hides
        // after more frames.
        detail.backButton.performClick();
        assertEquals(View.VISIBLE, detail.closeButton.getVisibility());
        waitFrames(() -> detail.headerContainer.getVisibility() == View.GONE);
    }

    @Test
    public void savesASearchForThePlotsSubdivision() throws Exception {
        tap(34.095, -111.215);
        // An empty description is refused with an error alert.
        save("");
        assertEquals("You must enter a description for your search", AppHarness.waitForAlert("Error"));
        save("Juniper homes");
        assertEquals("Search saved successfully", AppHarness.waitForAlert("Success"));
        // After a successful save the subdivision condition in the shared filter manager is empty
        // again, so name plus value concatenate to "".
        NameValuePairCondition subdivision = (NameValuePairCondition) SharedData.getSharedInstance().getFilterManager().getCondition(FilterManager.CONDITION_SUBDIVISION_ID);
        assertEquals("", subdivision.name + subdivision.value);

        // The saved search is found by name among the user's lists; if several rows match, the
        // last one wins, and with no match id stays null.
        JSONArray rows = MapFragmentTest.reply(callback -> new WebService().getLists(callback)).getJSONObject("tableRes").getJSONArray("rows");
        String id = null;
        for (int i = 0; i < rows.length(); i++) {
            if ("Juniper homes".equals(rows.getJSONObject(i).getString("Name"))) {
                id = rows.getJSONObject(i).getString("Id");
            }
        }
        // The loop assigns id more than once, so it is copied into a variable the lambda may
        // capture.
        String savedId = id;
        JSONObject saved = MapFragmentTest.reply(callback -> new WebService().loadList(savedId, callback)).getJSONObject("args").getJSONObject("args");
        // The stored condition with Id 1024 must carry the subdivision's name as MinValue and its
        // id as MaxValue.
        assertTrue(saved.getString("conditions").contains("{\"Id\":1024,\"MinValue\":\"Juniper Ridge\",\"MaxValue\":\"101\""));
        // The loaded args are sent back to getPlots, and the first plot returned must belong to
        // subdivision 101.
        JSONArray plots = new JSONArray(MapFragmentTest.reply(callback -> new WebService().getPlots(saved, callback)).getString("CustRes"));
        assertEquals("101", plots.getJSONObject(0).getString("SUBID"));
    }

    private static int orange() {
        return RuntimeEnvironment.getApplication().getColor(R.color.map_marker_orange);
    }

    /**
     * Matches markers by exact LatLng equality; with no match marker stays null and the projection
     * call below throws.
     */
    private Marker tap(double latitude, double longitude) {
        Marker marker = null;
        for (Marker candidate : map.markers) {
            if (candidate.getPosition().equals(new LatLng(latitude, longitude))) {
                marker = candidate;
            }
        }
        // A down and an up at the same pixel and the same time are read by the map view as a tap
        // on the marker.
        Point point = map.map.getProjection().toScreenLocation(marker.getPosition());
        long time = SystemClock.uptimeMillis();
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // The wait also requires the fragment's view, because the fragment exists before its view
        // does and callers read its widgets right away.
        AppHarness.waitFor(() -> map.productDetailFragment != null && map.productDetailFragment.getView() != null);
        return marker;
    }

    /** Lets animation frames run while waiting. */
    private static void waitFrames(BooleanSupplier condition) {
        AppHarness.waitFor(() -> {
            // Each poll advances the main looper by 100 ms of emulated time, so timed animation
            // frames keep progressing while the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Presses save, expects a dialog titled "Save Search", types the name into its input field and
     * presses the positive button.
     */
    private void save(String name) {
        map.productDetailFragment.saveButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save Search", String.valueOf(shadowOf(dialog).getTitle()));
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
