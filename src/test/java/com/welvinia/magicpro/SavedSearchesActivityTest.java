/*
 * Tests the saved-searches list through real WebService calls. setUp logs in and saves a search
 * under a unique name with a fixed source table, a three-point shape, one city, the state AZ and
 * one county. call wraps an asynchronous request, turns onError into a test failure and blocks
 * until onSuccess delivers a reply. open launches SavedSearchesActivity and waits for rows; row
 * and clickAndGetDialog reach into a row's views, and the tests load, send and delete entries
 * through the dialogs those rows raise.
 */
package com.welvinia.magicpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welvinia.magicpro.api.WebService;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.EventDispatcher;
import com.welvinia.magicpro.common.SharedData;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.ListCondition;
import com.welvinia.magicpro.data.filters.Shape;
import com.welvinia.magicpro.data.filters.SourceTable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SavedSearchesActivityTest extends AppHarness {
    static final String AGENT = "agent@reports.example";
    /**
     * The nanoTime suffix keeps each run's search name distinct from searches saved earlier on the
     * same account.
     */
    final String name = "Search " + System.nanoTime();
    final List<LatLng> points = Arrays.asList(new LatLng(34, -111.3), new LatLng(34.2, -111.3), new LatLng(34.2, -111.1));
    final List<String> events = new ArrayList<>();
    /**
     * Only event names are recorded, so the load test can assert that exactly one
     * "filters-updated" event fired.
     */
    final EventDispatcher.EventListener listener = (event, data) -> events.add(event);
    SavedSearchesActivity activity;

    @Before
    public void setUp() {
        call(callback -> new WebService().login(LoginActivityTest.EMAIL, "demo1234", callback));
        save(name);
    }

    private static JSONObject call(Consumer<WebServiceCallback> request) {
        // The one-slot array is how the anonymous callback hands the response back to this method.
        JSONObject[] reply = new JSONObject[1];
        request.accept(new WebServiceCallback() {
            public void onSuccess(WebServiceConnection connection, JSONObject response) {
                reply[0] = response;
            }

            public void onError(WebServiceConnection connection, Exception ex) {
                // An error reply is rethrown as an AssertionError wrapping the cause.
                throw new AssertionError(ex);
            }
        });
        AppHarness.waitFor(() -> reply[0] != null);
        return reply[0];
    }

    private void save(String searchName) {
        // A new FilterManager is built here instead of the shared one, so saving leaves the app's
        // current filters untouched.
        FilterManager filters = new FilterManager();
        filters.sourceTable = new SourceTable("3", 112);
        // The shape gets its own copy of points, so the field compared in the load test stays
        // separate from the shape's list.
        filters.addShape(Shape.shapeFromPointsUsingDefaults(RuntimeEnvironment.getApplication(), new ArrayList<>(points)));
        ((ListCondition) filters.getCondition(FilterManager.CONDITION_CITY_ID)).values.add("1");
        filters.locationStates.add("AZ");
        filters.locationCounties.add("1");
        call(callback -> new WebService().saveUserRequest(filters.getFilterData(), searchName, callback));
    }

    private void open() {
        activity = Robolectric.setupActivity(SavedSearchesActivity.class);
        // Rows appear only after the activity has fetched its list, so rows are read only once
        // this wait passes.
        AppHarness.waitFor(() -> activity.listView.getChildCount() > 0);
    }

    private TextView row(int position, int id) {
        // getChildAt indexes the rows currently laid out, so position counts screen rows.
        return (TextView) activity.listView.getChildAt(position).findViewById(id);
    }

    private AlertDialog clickAndGetDialog(int position, int button) {
        row(position, button).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadingASearchAppliesItAndReturnsToTheMap() {
        EventDispatcher.getSharedInstance().on("filters-updated", listener);
        open();
        assertEquals(name, row(0, R.id.labelTextView).getText().toString());
        // The date column uses MM/dd/yyyy and shows today, since setUp saved the search moments
        // before.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), row(0, R.id.dateTextView).getText().toString());

        row(0, R.id.loadButton).performClick();
        // Loading a search finishes this activity to return to the map.
        AppHarness.waitFor(activity::isFinishing);

        assertEquals(Arrays.asList("filters-updated"), events);
        FilterManager filters = SharedData.getSharedInstance().getFilterManager();
        // The restored table is reported by its name, and the shape's points come back in their
        // original order.
        assertEquals("Land Sales", filters.sourceTable.sourceTableName);
        assertEquals(points, filters.shapes.get(0).getPoints());
        assertEquals(Arrays.asList("1"), ((ListCondition) filters.getCondition(FilterManager.CONDITION_CITY_ID)).values);
        assertEquals(Arrays.asList("AZ"), filters.locationStates);
        assertEquals(Arrays.asList("1"), filters.locationCounties);
    }

    @Test
    public void sendingNeedsAnEmailAndReachesTheOtherUser() {
        open();
        // A single space counts as no address and is rejected.
        send(" ");
        assertEquals("An email address is required", AppHarness.waitForAlert("Error"));
        send(AGENT);
        assertEquals("Search successfully sent to: \"" + AGENT + "\"", AppHarness.waitForAlert("Success"));

        // Logging in as the other account and reopening the list shows the sent search as that
        // account's first row.
        call(callback -> new WebService().login(AGENT, "agent1234", callback));
        open();
        assertEquals(name, row(0, R.id.labelTextView).getText().toString());
    }

    private void send(String email) {
        AlertDialog dialog = clickAndGetDialog(0, R.id.sendButton);
        ((EditText) dialog.findViewById(R.id.inputEditText)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletingAsksFirstThenRemovesTheSearch() {
        // A second search gives the list two rows, with the one named name at row 1.
        save(name + " kept");
        open();
        // Pressing negative on the confirmation keeps the search, so reopening still shows it at
        // row 1.
        clickAndGetDialog(1, R.id.deleteButton).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        open();
        assertEquals(name, row(1, R.id.labelTextView).getText().toString());

        AlertDialog confirm = clickAndGetDialog(1, R.id.deleteButton);
        assertEquals("Are you sure you want to delete this saved search", AppHarness.waitForAlert("Confirm"));
        // A completed delete installs a new adapter, so waiting for a different instance that has
        // rows detects the reload.
        ListAdapter before = activity.listView.getAdapter();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> activity.listView.getAdapter() != before && activity.listView.getChildCount() > 0);

        assertEquals(name + " kept", row(0, R.id.labelTextView).getText().toString());
        for (int i = 1; i < activity.listView.getChildCount(); i++) {
            assertFalse(name.equals(row(i, R.id.labelTextView).getText().toString()));
        }

        // The count is read once, so the loop makes one delete per remaining row, always on the
        // top row, and waits for each adapter change before the next.
        for (int left = activity.listView.getAdapter().getCount(); left > 0; left--) {
            ListAdapter shown = activity.listView.getAdapter();
            clickAndGetDialog(0, R.id.deleteButton).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHarness.waitFor(() -> activity.listView.getAdapter() != shown);
        }
        // Once the last search is gone, a "No Results" alert appears and the adapter is empty.
        assertEquals("There are no saved searches to load", AppHarness.waitForAlert("No Results"));
        assertEquals(0, activity.listView.getAdapter().getCount());
    }
}
