/*
 * Unit tests for the response parsers' static createFromJSONResponse factories, fed hand-built
 * JSON. obj builds a JSONObject from alternating keys and values, table wraps rows as
 * tableRes.rows, and batch wraps entries in a d array, the two envelopes the parsers read; items
 * flattens parsed entries into "value=text;" for one-line comparison. The cases cover which
 * columns each parser reads, its result on missing, malformed or empty input, the plot cap, and a
 * saved filter set that must round-trip through LoadListResponse back into FilterManager
 * unchanged.
 */
package com.welvinia.magicpro.api.Responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.welvinia.magicpro.R;
import com.welvinia.magicpro.components.ListFilterAdapter;
import com.welvinia.magicpro.data.SavedSearch;
import com.welvinia.magicpro.data.filters.DateRangeCondition;
import com.welvinia.magicpro.data.filters.FilterManager;
import com.welvinia.magicpro.data.filters.ListCondition;
import com.welvinia.magicpro.data.filters.NameValuePairCondition;
import com.welvinia.magicpro.data.filters.Shape;
import com.welvinia.magicpro.data.filters.SourceTable;
import com.welvinia.magicpro.data.filters.TextCondition;
import com.welvinia.magicpro.data.plottypes.LandSalesPlot;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResponsesTest {
    private static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments are read in pairs; an odd count throws on the last key, and a key that is not
        // a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject table(JSONObject... rows) throws Exception {
        return obj("tableRes", obj("rows", new JSONArray(Arrays.asList(rows))));
    }

    private static JSONObject batch(JSONObject... entries) throws Exception {
        return obj("d", new JSONArray(Arrays.asList(entries)));
    }

    private static String items(List<? extends ListFilterAdapter.ListItemInterface> items) {
        StringBuilder text = new StringBuilder();
        for (ListFilterAdapter.ListItemInterface item : items) {
            text.append(item.getValue()).append('=').append(item).append(';');
        }
        return text.toString();
    }

    @Test
    public void filterListsReadTheirColumnsAndKeepRowsBeforeABadOne() throws Exception {
        // The state value 'AZ' comes back as AZ, so the parser drops the single quotes around
        // Column1.
        assertEquals("AZ=Arizona;NM=New Mexico;", items(GetStatesResponse.createFromJSONResponse(table(
                obj("Column1", "'AZ'", "State", "Arizona"), obj("Column1", "'NM'", "State", "New Mexico"))).states));
        assertEquals("1=Gila;", items(GetCountiesResponse.createFromJSONResponse(table(obj("ID", "1", "County", "Gila"))).counties));
        assertEquals("4=Heber;", items(GetCitiesResponse.createFromJSONResponse(table(obj("CITYID", "4", "CITY", "Heber"))).cities));
        assertEquals("2=Tonto Creek Estates;", items(GetMastPlansResponse.createFromJSONResponse(table(
                obj("MPID", "2", "MASTPLAN", "Tonto Creek Estates"))).mastPlans));
        assertEquals("3=Placeholder Construction;", items(GetBuildersResponse.createFromJSONResponse(table(
                obj("BuilderId", "3", "BUILDER", "Placeholder Construction"))).builders));
        assertEquals("1=Single Family;", items(GetProdTypesResponse.createFromJSONResponse(table(obj("ID", "1", "name", "Single Family"))).prodTypes));

        // The middle row lacks CITYID, so parsing stops there: Payson is kept and the valid Heber
        // row after it is dropped. A reply with no tableRes gives an empty list, not null.
        assertEquals("1=Payson;", items(GetCitiesResponse.createFromJSONResponse(table(
                obj("CITYID", "1", "CITY", "Payson"), obj("CITY", "Heber"), obj("CITYID", "4", "CITY", "Heber"))).cities));
        assertTrue(GetBuildersResponse.createFromJSONResponse(new JSONObject()).builders.isEmpty());
    }

    @Test
    public void reportTypesAndSavedSearchesParseTheirEntries() throws Exception {
        // The third entry has only an id and is left out; a missing datarole reads as 0, and
        // CustRes text that is not JSON gives an empty list.
        List<SourceTable> tables = GetReportTypesResponse.createFromJSONResponse(obj("CustRes",
                "[{\"id\":\"2\",\"sourcetablename\":\"Product\",\"conditions\":2027,\"datarole\":2},"
                + "{\"id\":\"3\",\"sourcetablename\":\"Land Sales\",\"conditions\":112},{\"id\":\"4\"}]")).sourceTables;
        assertEquals("2=Product;3=Land Sales;", items(tables));
        assertEquals(2027, tables.get(0).sourceTableConditions);
        assertEquals(2, tables.get(0).sourceTableDataRole);
        assertEquals(0, tables.get(1).sourceTableDataRole);
        assertTrue(GetReportTypesResponse.createFromJSONResponse(obj("CustRes", "not json")).sourceTables.isEmpty());

        // RequestDate uses the /Date(millis)/ form and names are trimmed; a millisecond count too
        // large for a long and a missing date both leave requestDate null, while their rows are
        // still kept.
        List<SavedSearch> lists = GetListsResponse.createFromJSONResponse(batch(table(
                obj("Id", "5", "Name", " Payson homes ", "RequestDate", "/Date(1420070400000)/"),
                obj("Id", "6", "Name", "Too late", "RequestDate", "/Date(99999999999999999999)/"),
                obj("Id", "7", "Name", "Undated")))).lists;
        assertEquals(3, lists.size());
        assertEquals("5", lists.get(0).listId);
        assertEquals("Payson homes", lists.get(0).name);
        assertEquals(new Date(1420070400000L), lists.get(0).requestDate);
        assertNull(lists.get(1).requestDate);
        assertNull(lists.get(2).requestDate);
        assertTrue(GetListsResponse.createFromJSONResponse(obj("d", new JSONArray())).lists.isEmpty());
    }

    @Test
    public void plotsAreTypedByTheEchoedSourceTableAndCappedAtMaxPlots() throws Exception {
        JSONArray rows = new JSONArray();
        // The <= bound makes MAX_PLOTS + 1 rows, one over the cap.
        for (int i = 0; i <= GetPlotsResponse.MAX_PLOTS; i++) {
            rows.put(obj("PlotNumber", String.valueOf(i), "BUYER", "Buyer " + i));
        }
        // The sourceTable echoed under args.args chooses the plot class: "3" yields LandSalesPlot,
        // whose title comes from BUYER.
        JSONObject echo = obj("args", obj("args", obj("sourceTable", "3")));
        GetPlotsResponse response = GetPlotsResponse.createFromJSONResponse(batch(echo.put("CustRes", rows.toString())));
        // numberOfTotalPlots counts every row, while plots keeps only the first MAX_PLOTS.
        assertEquals(GetPlotsResponse.MAX_PLOTS + 1, response.numberOfTotalPlots);
        assertEquals(GetPlotsResponse.MAX_PLOTS, response.plots.size());
        assertEquals(LandSalesPlot.class, response.plots.get(0).getClass());
        assertEquals("Buyer 0", response.plots.get(0).getTitle());

        // An empty d array gives an object with zero plots, while a CustRes without the echo, or a
        // CustRes that is not JSON, gives null.
        GetPlotsResponse none = GetPlotsResponse.createFromJSONResponse(obj("d", new JSONArray()));
        assertEquals(0, none.numberOfTotalPlots);
        assertTrue(none.plots.isEmpty());
        assertNull(GetPlotsResponse.createFromJSONResponse(batch(obj("CustRes", "[]"))));
        assertNull(GetPlotsResponse.createFromJSONResponse(batch(echo.put("CustRes", "Error"))));
    }

    @Test
    public void loginRepliesGiveSuccessLevelOrError() throws Exception {
        // Level and DataRoles come from the first entry of the CustRes array; an empty d, an empty
        // array and a non-numeric Level each give null.
        GetLoginInfoResponse info = GetLoginInfoResponse.createFromJSONResponse(batch(obj("CustRes", "[{\"Level\":1,\"DataRoles\":4095}]")));
        assertEquals(1, info.level);
        assertEquals(4095, info.dataRoles);
        assertNull(GetLoginInfoResponse.createFromJSONResponse(obj("d", new JSONArray())));
        assertNull(GetLoginInfoResponse.createFromJSONResponse(batch(obj("CustRes", "[]"))));
        assertNull(GetLoginInfoResponse.createFromJSONResponse(batch(obj("CustRes", "[{\"Level\":\"x\",\"DataRoles\":6}]"))));

        // CustRes "success" sets isSuccess, and the server's refusal text is replaced by a fixed
        // message. An empty d gives failure with no message, and a reply without d gives the
        // generic error.
        assertTrue(LoginResponse.createFromJSONResponse(batch(obj("CustRes", "success"))).isSuccess);
        LoginResponse refused = LoginResponse.createFromJSONResponse(batch(obj("CustRes", "Invalid email or password")));
        assertFalse(refused.isSuccess);
        assertEquals("Invalid credentials", refused.errorMessage);
        LoginResponse empty = LoginResponse.createFromJSONResponse(obj("d", new JSONArray()));
        assertFalse(empty.isSuccess);
        assertNull(empty.errorMessage);
        assertEquals("An error has occurred", LoginResponse.createFromJSONResponse(new JSONObject()).errorMessage);
    }

    /**
     * The backend keeps the filter data that FilterManager sent, each condition with all five keys,
     * and echoes it when loaded; loading it back gives the same data.
     */
    @Test
    public void loadedSearchRestoresTheSavedFilterData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FilterManager saved = new FilterManager();
        // The saved set uses a list, a date range, a text and a name/value condition plus states,
        // counties and a two-point shape, so each kind goes through getFilterData and back.
        saved.sourceTable = new SourceTable("4", 2047);
        ((ListCondition) saved.getCondition(FilterManager.CONDITION_CITY_ID)).values.add("1");
        ((DateRangeCondition) saved.getCondition(FilterManager.CONDITION_DATE_ID)).setMinValue(new GregorianCalendar(2015, 0, 2).getTime());
        ((TextCondition) saved.getCondition(FilterManager.CONDITION_ZIP_ID)).setValue("85541");
        ((NameValuePairCondition) saved.getCondition(FilterManager.CONDITION_SUBDIVISION_ID)).setName("Juniper Ridge").setValue("101");
        saved.locationStates.add("AZ");
        saved.locationCounties.addAll(Arrays.asList("1", "2"));
        saved.addShape(Shape.shapeFromPointsUsingDefaults(app, new ArrayList<>(Arrays.asList(new LatLng(34.1, -111.2), new LatLng(34.0, -111.3)))));
        JSONObject data = saved.getFilterData();

        // Each condition is filled out to all five keys with empty strings, null Values and false
        // AllSelected as defaults, so the parser sees the stored form rather than what
        // getFilterData emits.
        JSONArray stored = new JSONArray(data.getString("conditions"));
        for (int i = 0; i < stored.length(); i++) {
            JSONObject c = stored.getJSONObject(i);
            c.put("MinValue", c.optString("MinValue")).put("MaxValue", c.optString("MaxValue"))
                    .put("Values", c.has("Values") ? c.get("Values") : JSONObject.NULL).put("AllSelected", c.optBoolean("AllSelected"));
        }
        // data is re-parsed from its string, so adding requestId and swapping in the filled
        // conditions leave the original JSON untouched for the final comparison.
        LoadListResponse loaded = LoadListResponse.createFromJSONResponse(obj("args", obj("args",
                new JSONObject(data.toString()).put("requestId", "9").put("conditions", stored.toString()))), app);
        assertEquals("9", loaded.requestId);
        assertEquals("4", loaded.sourceTable);
        // Loaded shapes come back with the default line colour resource.
        assertEquals(app.getResources().getColor(R.color.map_shape_line_color), loaded.shapes.get(0).getLineColor());
        FilterManager restored = new FilterManager();
        restored.sourceTable = saved.sourceTable;
        restored.shapes = loaded.shapes;
        restored.locationStates = loaded.locationStates;
        restored.locationCounties = loaded.locationCounties;
        // Each loaded condition is handed to the condition with the same id through loadData; the
        // rebuilt manager must produce exactly the original filter JSON text.
        for (LoadListResponse.ConditionObject condition : loaded.conditions) {
            restored.getCondition(condition.conditionId).loadData(condition);
        }
        assertEquals(data.toString(), restored.getFilterData().toString());

        // This reply uses single-quoted JSON. The condition lacking Values and AllSelected is
        // dropped, leaving one whose null Values becomes an empty list with AllSelected true.
        LoadListResponse partial = LoadListResponse.createFromJSONResponse(obj("args", obj("args", obj(
                "requestId", "9", "sourceTable", "2", "shapes", "[]", "location", "{'States':['AZ'],'Counties':[]}",
                "conditions", "[{'Id':64,'MinValue':'','MaxValue':'','Values':null,'AllSelected':true},{'Id':128,'MinValue':'','MaxValue':''}]"))), app);
        assertEquals(1, partial.conditions.size());
        assertTrue(partial.conditions.get(0).values.isEmpty());
        assertTrue(partial.conditions.get(0).allSelected);
        assertTrue(partial.locationStates.isEmpty());
        // A reply with no args gives an empty sourceTable, not null.
        assertEquals("", LoadListResponse.createFromJSONResponse(new JSONObject(), app).sourceTable);
    }
}
