/*
 * Checks FilterManager's request data, the condition type behind each id, clearAll, and
 * initializeFilters when the network fails. getFilterData returns JSON whose conditions, location
 * and shapes are text with single quotes in place of double ones, and the helper here parses that
 * text back. The conditions sent depend on the source table's bit mask of condition ids. The last
 * test redirects HTTP through a closed port so the request fails, and checks that the listener is
 * still called.
 */
package com.welvinia.magicpro.data.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.welvinia.magicpro.AutoCompleteLocationAdapter;
import com.welvinia.magicpro.common.AppHarness;
import com.welvinia.magicpro.common.GenericListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest extends AppHarness {

    /** The sent conditions by id; the text must have no double quotes left. */
    private static Map<Integer, JSONObject> sentConditions(JSONObject data) throws Exception {
        // Every double quote must have been turned into a single quote, including one inside a
        // value. org.json's parser accepts single-quoted strings, so the text still parses. The
        // LinkedHashMap keeps the sent order for the key assertions.
        assertFalse(data.getString("conditions").contains("\""));
        JSONArray conditions = new JSONArray(data.getString("conditions"));
        Map<Integer, JSONObject> byId = new LinkedHashMap<>();
        for (int i = 0; i < conditions.length(); i++) {
            byId.put(conditions.getJSONObject(i).getInt("Id"), conditions.getJSONObject(i));
        }
        return byId;
    }

    private static void initialize(FilterManager filters) {
        // The flag is a one-element array so the anonymous listener can set it. waitFor keeps the
        // main looper running until then, because the request answers through it.
        final boolean[] done = {false};
        filters.initializeFilters(new GenericListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        AppHarness.waitFor(() -> done[0]);
    }

    @Test
    public void filterDataSendsMaskedConditionsLocationAndShapes() throws Exception {
        FilterManager filters = new FilterManager();
        ((TextCondition) filters.getCondition(FilterManager.CONDITION_ZIP_ID)).setValue("85\"541");
        filters.locationStates.add("AZ");
        filters.locationCounties.add("1");
        filters.addShape(new Shape(new ArrayList<>(Arrays.asList(new LatLng(34.1, -111.2), new LatLng(34.0, -111.3))), 1, 2, 3f));
        filters.qConditions.put(FilterManager.QCONDITION_NUM_BEDS, "3");

        JSONObject data = filters.getFilterData();
        Map<Integer, JSONObject> sent = sentConditions(data);
        // Only ids in the default source table's mask are sent. 0x7EB is binary 11111101011, with
        // bits 0, 1, 3 and 5 to 10 set, which gives ids 1, 2, 8, 32 … 1024; ids 4 and 16 are left
        // out.
        assertEquals(Arrays.asList(1, 2, 8, 32, 64, 128, 256, 512, 1024), new ArrayList<>(sent.keySet()));
        assertEquals("85'541", sent.get(FilterManager.CONDITION_ZIP_ID).getString("MinValue"));
        assertEquals("{'States':['AZ'],'Counties':['1']}", data.getString("location"));
        assertEquals("[{'ShapeType':'Polygon','LineColor':1,'FillColor':2,'Points':[{'Latitude':34.1,'Longitude':-111.2},"
                + "{'Latitude':34,'Longitude':-111.3}]}]", data.getString("shapes"));
        assertEquals("2", data.getString("sourceTable"));
        JSONObject qConditions = new JSONObject(data.getString("qconditions"));
        assertFalse(qConditions.has(FilterManager.QCONDITION_LOCATION));
        assertEquals("M", qConditions.getString(FilterManager.QCONDITION_TAG));
        assertEquals("3", qConditions.getString(FilterManager.QCONDITION_NUM_BEDS));

        filters.location = new AutoCompleteLocationAdapter.Location("Payson", "city:1");
        // A mask of 112 is 64 + 32 + 16, so exactly those three conditions are sent, in ascending
        // order.
        filters.sourceTable = new SourceTable("3", "Land Sales", 112, 4);
        data = filters.getFilterData();
        qConditions = new JSONObject(data.getString("qconditions"));
        assertEquals("city:1", qConditions.getString(FilterManager.QCONDITION_LOCATION));
        // With no location set, the location key is absent and the tag is "M". After setting both
        // a location and table "3", the location is sent and the tag becomes "QS".
        assertEquals("QS", qConditions.getString(FilterManager.QCONDITION_TAG));
        assertEquals(Arrays.asList(16, 32, 64), new ArrayList<>(sentConditions(data).keySet()));
        assertEquals("3", data.getString("sourceTable"));
    }

    @Test
    public void conditionsHaveOneTypePerIdAndClearAllRestoresTheBase() {
        FilterManager filters = new FilterManager();
        Class<?>[] types = {MinMaxCondition.class, MinMaxCondition.class, MinMaxCondition.class, MinMaxCondition.class,
                DateRangeCondition.class, TextCondition.class, ListCondition.class, ListCondition.class,
                ListCondition.class, ListCondition.class, NameValuePairCondition.class};
        // Condition ids are single bits 1 << 0 through 1 << 10, each with a fixed type. Id 3
        // combines two bits and has no condition.
        for (int bit = 0; bit < types.length; bit++) {
            assertEquals(types[bit], filters.getCondition(1 << bit).getClass());
        }
        assertNull(filters.getCondition(3));

        ((ListCondition) filters.getCondition(FilterManager.CONDITION_CITY_ID)).values.add("1");
        filters.addShape(new Shape(new ArrayList<LatLng>(), 1, 2, 3f));
        filters.location = new AutoCompleteLocationAdapter.Location("Payson", "city:1");
        filters.sourceTable = new SourceTable("3", 112);
        filters.locationStates.add("AZ");
        filters.qConditions.put(FilterManager.QCONDITION_NUM_BEDS, "3");
        // clearAll empties the conditions, shapes, location and states and restores table "2" with
        // mask 0x7EB. Quick conditions are reset to "" rather than removed.
        filters.clearAll();
        assertTrue(((ListCondition) filters.getCondition(FilterManager.CONDITION_CITY_ID)).values.isEmpty());
        assertTrue(filters.shapes.isEmpty());
        assertNull(filters.location);
        assertEquals("2", filters.sourceTable.sourceTableId);
        assertEquals(0x7EB, filters.sourceTable.sourceTableConditions);
        assertTrue(filters.locationStates.isEmpty());
        assertEquals("", filters.qConditions.get(FilterManager.QCONDITION_NUM_BEDS));
    }

    /** Points this test's requests at a closed port for a moment; the shared server keeps running. */
    @Test
    public void initializeFiltersCompletesWhenTheServerCannotBeReached() throws Exception {
        String proxyPort = System.getProperty("http.proxyPort");
        // Port 0 lets the system pick a free port, and closing the socket right away leaves a port
        // that refuses connections.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        // Requests go through this proxy port, so every connection fails, while the shared server
        // itself keeps running.
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            FilterManager filters = new FilterManager();
            initialize(filters);
            // A failed fetch still calls onComplete, with no states loaded.
            assertTrue(filters.locationStates.isEmpty());
        } finally {
            // The old port is put back even when an assertion fails, so later tests reach the
            // shared server again.
            System.setProperty("http.proxyPort", proxyPort);
        }
    }
}
