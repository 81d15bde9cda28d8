/*
 * Builds the list of source tables, or report types, from a CustRes string read directly on the
 * given object rather than under d. The string is parsed as a JSON array, and each element gives
 * an id, a name, a conditions integer and an optional datarole.
 */
package com.welvinia.magicpro.api.Responses;

import android.util.Log;

import com.welvinia.magicpro.data.filters.SourceTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetReportTypesResponse {
    public ArrayList<SourceTable> sourceTables;

    public static GetReportTypesResponse createFromJSONResponse(JSONObject responseObj) {
        GetReportTypesResponse response = new GetReportTypesResponse();
        response.sourceTables = new ArrayList<>();

        try {
            String responseString = responseObj.getString("CustRes");
            JSONTokener tokener = new JSONTokener(responseString);
            JSONArray custResArr = new JSONArray(tokener);

            for (int i = 0; i < custResArr.length(); i++) {
                JSONObject obj = custResArr.getJSONObject(i);
                // optInt yields 0 when datarole is absent, but a missing id, sourcetablename or
                // conditions throws. The warning is then logged, and rows added before it stay in
                // the list.
                response.sourceTables.add(new SourceTable(obj.getString("id"), obj.getString("sourcetablename"), obj.getInt("conditions"), obj.optInt("datarole")));
            }
        } catch (JSONException ex) {
            Log.w("GetReportTypesResponse", ex);
        }

        return response;
    }
}
