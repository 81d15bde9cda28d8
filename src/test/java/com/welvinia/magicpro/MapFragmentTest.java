/*
 * Robolectric tests for the map screen inside HomeActivity, run against the stub backend through
 * AppHarness. start opens home, waits for the Determining Location alert and feeds one GPS fix,
 * then waits for the two plot markers the stub data yields; most tests begin there. Results are
 * told apart from other markers by their bitmap icon, and filter state is read from the shared
 * FilterManager. Touches on the draw canvas are replayed as raw motion events, and their screen
 * points are mapped back to coordinates through the map projection.
 */
package com.welvinia.magicpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.ListCondition;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest extends AppHarness {
    /**
     * Shadow of the app's location manager, used to switch the provider on or off, inject fixes
     * and check that no listener stays registered.
     */
    private ShadowLocationManager gps;
    private HomeActivity home;
    private MapFragment fragment;

    @Before
    public void setUp() {
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // GPS starts enabled for each test; only disabledGpsOffersTheLocationSettings turns it
        // off, before opening the map.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void startLoadsBaseFiltersAndSearchesFiveMilesAroundTheFix() {
        start();
        FilterManager filters = filters();
        // These lists are what the stub backend data supplies for the base filters loaded on
        // start.
        assertEquals(Arrays.asList("AZ", "NM"), filters.locationStates);
        assertEquals(Arrays.asList("1", "2", "3"), filters.locationCounties);
        assertEquals(Arrays.asList("1", "2", "4"), ((ListCondition) filters.getCondition(FilterManager.CONDITION_CITY_ID)).values);
        assertEquals(Arrays.asList("1", "2"), ((ListCondition) filters.getCondition(FilterManager.CONDITION_MAST_PLAN_ID)).values);
        assertEquals(Arrays.asList("1", "2"), ((ListCondition) filters.getCondition(FilterManager.CONDITION_BUILDER_ID)).values);
        assertEquals(Arrays.asList("1", "2"), ((ListCondition) filters.getCondition(FilterManager.CONDITION_PROD_TYPE_ID)).values);

        // The same fix that start feeds in.
        LatLng centre = new LatLng(34.09, -111.22);
        assertEquals(centre, marker("Current Location").getPosition());
        assertEquals(1, fragment.map.getPolygons().size());
        List<LatLng> circle = fragment.map.getPolygons().get(0).getPoints();
        // The search area is drawn as a 60-point polygon.
        assertEquals(60, circle.size());
        for (LatLng point : circle) {
            // Every vertex lies 8046.72 m from the centre, which is 5 × 1609.344 m, or five miles,
            // within a 1 m tolerance.
            assertEquals(8046.72, SphericalUtil.computeDistanceBetween(centre, point), 1);
        }
        // One fix is enough without tracking.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void searchShowsOneMarkerPerPlotNumberInTheTypeColourOrAnAlert() {
        start();
        List<String> positions = new ArrayList<>();
        for (Marker marker : results()) {
            positions.add(marker.getPosition().latitude + "," + marker.getPosition().longitude);
            // Both plots share the orange type colour, read by colour from one pixel of the icon.
            assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.map_marker_orange), colour(marker));
        }
        // Sorting the "lat,lng" strings makes the check independent of marker order.
        positions.sort(null);
        assertEquals(Arrays.asList("34.082,-111.23", "34.095,-111.215"), positions);

        // A bed count that no stub plot matches gives an empty result: the alert shows and the
        // result markers go, but the circle polygon stays.
        filters().qConditions.put(FilterManager.QCONDITION_NUM_BEDS, "5");
        fragment.searchButton.performClick();
        assertEquals("There were no results for this location", AppHarness.waitForAlert("No Results"));
        assertTrue(results().isEmpty());
        assertEquals(1, fragment.map.getPolygons().size());

        // A non-numeric bed count makes the search fail with an error alert instead.
        filters().qConditions.put(FilterManager.QCONDITION_NUM_BEDS, "many");
        fragment.searchButton.performClick();
        assertEquals("There was an error performing the search", AppHarness.waitForAlert("Error"));

        // The map is left while a search runs: its reply only closes the dialog.
        filters().qConditions.put(FilterManager.QCONDITION_NUM_BEDS, "");
        fragment.searchButton.performClick();
        // Row 1 (About) replaces the map while that search is still pending.
        shadowOf(home.navListView).performItemClick(1);
        // Commits the fragment swap now, so isAdded is already false when the reply arrives.
        home.getFragmentManager().executePendingTransactions();
        settle();
        assertFalse(fragment.isAdded());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void locationSearchSuggestsPicksAndClears() {
        start();
        fragment.searchTextView.requestFocus();
        fragment.searchTextView.setText("pay");
        // Typing "pay" must open the suggestion popup with a single place, Payson.
        AppHarness.waitFor(() -> fragment.searchTextView.isPopupShowing());
        assertEquals(1, fragment.searchTextView.getAdapter().getCount());
        assertEquals("Payson", fragment.searchTextView.getAdapter().getItem(0).toString());

        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Picking the row must set the location filter to the city key, keep the name in the box
        // and rerun the search, leaving the one plot in that city.
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        AppHarness.waitFor(() -> results().size() == 1);
        assertEquals("city:1", filters().location.value);
        assertEquals("Payson", fragment.searchTextView.getText().toString());
        assertEquals(new LatLng(34.095, -111.215), results().get(0).getPosition());

        // A tap two pixels inside the right edge of the box must clear both the text and the
        // location filter.
        int x = fragment.searchTextView.getWidth() - 2;
        touch(fragment.searchTextView, MotionEvent.ACTION_DOWN, x, 5);
        touch(fragment.searchTextView, MotionEvent.ACTION_UP, x, 5);
        assertEquals("", fragment.searchTextView.getText().toString());
        assertNull(filters().location);
    }

    @Test
    public void drawnShapeFiltersTheSearchAndCancelAndClearDropDrawings() {
        start();
        // Clear drops the start search's circle, all markers and every shape filter, so drawing
        // begins from an empty map.
        fragment.clearButton.performClick();
        assertTrue(filters().shapes.isEmpty());
        assertTrue(fragment.map.getMarkers().isEmpty());
        assertTrue(fragment.map.getPolygons().isEmpty());

        // Draw mode shows the canvas, the draw header and the draw footer, and hides the default
        // footer.
        fragment.drawButton.performClick();
        assertEquals(View.VISIBLE, fragment.drawCanvasView.getVisibility());
        assertEquals(View.VISIBLE, fragment.drawHeaderContent.getVisibility());
        assertEquals(View.VISIBLE, fragment.drawFooterContent.getVisibility());
        assertEquals(View.GONE, fragment.defaultFooterContent.getVisibility());
        // Screen point of the Payson plot; the stroke is traced as a square around it.
        Point plot = fragment.map.getProjection().toScreenLocation(new LatLng(34.095, -111.215));
        List<LatLng> stroke = stroke(plot.x, plot.y);
        assertEquals(1, fragment.map.getPolylines().size());
        List<LatLng> closed = new ArrayList<>(stroke);
        // While drawing, the preview polyline is the kept points closed back to the first one, so
        // 8 points become 9.
        closed.add(stroke.get(0));
        assertEquals(closed, fragment.map.getPolylines().get(0).getPoints());
        // Cancel removes the preview and restores default mode without adding a shape.
        fragment.cancelButton.performClick();
        assertTrue(fragment.map.getPolylines().isEmpty());
        assertEquals(View.GONE, fragment.drawCanvasView.getVisibility());
        assertEquals(View.VISIBLE, fragment.defaultHeaderContent.getVisibility());

        fragment.drawButton.performClick();
        // A tap with no movement before the real stroke. After apply, only the stroke's points may
        // form the single shape.
        touch(fragment.drawCanvasView, MotionEvent.ACTION_DOWN, plot.x + 40, plot.y + 40);
        touch(fragment.drawCanvasView, MotionEvent.ACTION_UP, plot.x + 40, plot.y + 40);
        stroke = stroke(plot.x, plot.y);
        // Apply turns the stroke into the one shape filter, leaves draw mode and searches inside
        // it, finding only the plot the square surrounds.
        fragment.applyButton.performClick();
        assertEquals(1, filters().shapes.size());
        assertEquals(stroke, filters().shapes.get(0).getPoints());
        assertEquals(View.GONE, fragment.drawCanvasView.getVisibility());
        AppHarness.waitFor(() -> results().size() == 1);
        assertEquals(new LatLng(34.095, -111.215), results().get(0).getPosition());
        assertEquals(stroke, fragment.map.getPolygons().get(0).getPoints());
    }

    @Test
    public void myLocationReplacesTheCircleAndGpsTrackingFollowsFixes() {
        start();
        // My Location asks for a fresh fix. The new fix replaces the start circle, so there is
        // still one shape and one polygon.
        fragment.myLocationButton.performClick();
        AppHarness.waitFor(() -> "Determining Location".equals(AppHarness.alertTitle()));
        fixAndSearch(34.10, -111.21, 2);
        assertEquals(1, filters().shapes.size());
        assertEquals(1, fragment.map.getPolygons().size());
        assertEquals(new LatLng(34.10, -111.21), marker("Current Location").getPosition());

        // Turning tracking on swaps the dot to its black drawable. Each later fix then moves the
        // GPS Location marker without adding another polygon.
        fragment.gpsImageView.performClick();
        assertEquals(R.drawable.greydot_large_black, shadowOf(fragment.gpsImageView.getDrawable()).getCreatedFromResId());
        fix(34.2, -111.3);
        Marker tracked = marker("GPS Location");
        assertEquals(new LatLng(34.2, -111.3), tracked.getPosition());
        fix(34.3, -111.4);
        assertEquals(new LatLng(34.3, -111.4), marker("GPS Location").getPosition());
        assertEquals(1, fragment.map.getPolygons().size());

        // Turning tracking off removes the tracked marker and restores the plain dot.
        fragment.gpsImageView.performClick();
        assertFalse(fragment.map.getMarkers().contains(tracked));
        assertEquals(R.drawable.greydot_large, shadowOf(fragment.gpsImageView.getDrawable()).getCreatedFromResId());

        // Tracking is switched back on and the map is left, which must remove every location
        // listener.
        fragment.gpsImageView.performClick();
        shadowOf(home.navListView).performItemClick(1);
        AppHarness.waitFor(() -> !fragment.isAdded());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void searchPastThePlotLimitSaysHowManyAreShown() throws Exception {
        // Appends 1000 copies of the first stub plot to the 3 already there, so 3 + 1000 = 1003
        // plots; the alert must report 1003 and show only 1000.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend-data.json")), StandardCharsets.UTF_8));
        JSONArray plots = data.getJSONArray("plots");
        for (int i = 0; i < 1000; i++) {
            plots.put(plots.getJSONObject(0));
        }
        Path file = Files.createTempFile("backend", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // Saved so the finally block can put the property back after the crowded server has run.
        String port = System.getProperty("http.proxyPort");
        // A second backend serves the crowded file for this test only. The finally block stops it
        // and deletes the file even when an assertion fails.
        BackendServer crowded = new BackendServer(file.toString());
        crowded.start();
        try {
            start();
            assertEquals("Your search yielded 1003 results, narrow your search to view all markers\n(Showing 1000 results)",
                    AppHarness.waitForAlert("Too many results"));
            settle();
        } finally {
            crowded.stop();
            System.setProperty("http.proxyPort", port);
            Files.delete(file);
        }
    }

    @Test
    public void disabledGpsOffersTheLocationSettings() {
        // GPS is off before the map opens, so the map offers the location settings instead of
        // waiting for a fix.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open();
        assertEquals("You must enable your GPS settings to detect your current location", AppHarness.waitForAlert("Location Settings"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void saveSearchNeedsADescriptionAndStoresTheSearch() throws Exception {
        start();
        // A description of only spaces is refused like an empty one.
        save("  ");
        assertEquals("You must enter a description for your search", AppHarness.waitForAlert("Error"));
        save("Map search");
        assertEquals("Search saved successfully", AppHarness.waitForAlert("Success"));
        // Reads the saved lists back from the server to confirm the search is stored under its
        // description.
        JSONArray rows = reply(callback -> new WebService().getLists(callback)).getJSONObject("tableRes").getJSONArray("rows");
        assertTrue(rows.toString().contains("\"Name\":\"Map search\""));
    }

    private void open() {
        // Built step by step so window focus can be reported after setup. The map is the fragment
        // home shows first in its content frame.
        home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        fragment = (MapFragment) home.getFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /** Opens the map, waits for it to ask for a fix and gives it one at 34.09,-111.22. */
    private void start() {
        open();
        // The fix is only sent once the map shows this alert asking for a location.
        AppHarness.waitFor(() -> "Determining Location".equals(AppHarness.alertTitle()));
        fixAndSearch(34.09, -111.22, 2);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // GPS updates are asked for at least 1.5 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Stamped after the wait, so the fix carries the current elapsed time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Runs the main looper so the fix reaches the map before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fixAndSearch(double latitude, double longitude, int results) {
        fix(latitude, longitude);
        // Waits until the search started by the fix has left exactly that many result markers.
        AppHarness.waitFor(() -> results().size() == results);
    }

    private FilterManager filters() {
        return SharedData.getSharedInstance().getFilterManager();
    }

    private List<Marker> results() {
        List<Marker> results = new ArrayList<>();
        for (Marker marker : fragment.map.getMarkers()) {
            // Result markers carry a bitmap icon. The expected counts rely on the Current Location
            // marker having none.
            if (marker.getIcon().bitmap != null) {
                results.add(marker);
            }
        }
        return results;
    }

    private Marker marker(String title) {
        for (Marker marker : fragment.map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // Fails the test at once rather than returning null when no marker has the title.
        throw new AssertionError("no marker " + title);
    }

    static int colour(Marker marker) {
        Bitmap icon = marker.getIcon().bitmap;
        // Samples the pixel one in from the left edge at half the icon height, where the marker's
        // colour is read.
        return icon.getPixel(1, icon.getHeight() / 2);
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are the same instant; the last argument is the meta state.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * Traces a square around the point along its straight sides, with one move too close on both
     * axes to keep; returns the kept points.
     */
    private List<LatLng> stroke(int x, int y) {
        // Point 3 is 4 px right of and 4 px below point 2, too close on both axes, so it alone is
        // left out of the kept list; 8 of the 9 points remain.
        int[][] points = {{x - 15, y - 15}, {x, y - 15}, {x + 15, y - 15}, {x + 19, y - 11}, {x + 15, y},
                {x + 15, y + 15}, {x, y + 15}, {x - 15, y + 15}, {x - 15, y}};
        List<LatLng> kept = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            touch(fragment.drawCanvasView, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, points[i][0], points[i][1]);
            if (i != 3) {
                kept.add(fragment.map.getProjection().fromScreenLocation(new Point(points[i][0], points[i][1])));
            }
        }
        // Lifts at the last point, so the up event adds no new position.
        touch(fragment.drawCanvasView, MotionEvent.ACTION_UP, x - 15, y);
        return kept;
    }

    private void save(String name) {
        fragment.saveButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The save button must open a dialog titled Save Search, whose input field then takes the
        // description.
        assertEquals("Save Search", String.valueOf(shadowOf(dialog).getTitle()));
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs a WebService call and returns the first entry of its reply. */
    static JSONObject reply(Consumer<WebServiceCallback> call) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        call.accept(new WebServiceCallback() {
            @Override
            public void onSuccess(WebServiceConnection request, JSONObject response) {
                reply[0] = response;
            }

            @Override
            public void onError(WebServiceConnection request, Exception ex) {
                // An error reply is turned into a test failure rather than a null result.
                throw new AssertionError(ex);
            }
        });
        AppHarness.waitFor(() -> reply[0] != null);
        // The reply's entries sit in its "d" array.
        return reply[0].getJSONArray("d").getJSONObject(0);
    }
}
