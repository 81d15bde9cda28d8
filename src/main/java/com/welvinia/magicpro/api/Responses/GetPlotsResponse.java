/*
 * Parses a plot search reply. The string at d[0].CustRes is decoded into an array of plot objects,
 * and each object becomes a Plot tagged with the source table id echoed in the request args. An
 * empty d gives an empty response, and a JSONException prints its stack trace and gives null.
 */
package com.welvinia.magicpro.api.Responses;

import com.welvinia.magicpro.data.Plot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPlotsResponse {
    /**
     * Limits how many plots are kept, and it is not final, so it can be changed at run time. For
     * example, 1500 rows in CustRes give 1000 entries in plots while numberOfTotalPlots is 1500.
     */
    protected static int MAX_PLOTS = 1000;

    public ArrayList<Plot> plots = new ArrayList<>();

    /**
     * Total plots regardless of MAX_PLOTS
     */
    public int numberOfTotalPlots;

    public static GetPlotsResponse createFromJSONResponse(JSONObject obj) {
        try {
            GetPlotsResponse response = new GetPlotsResponse();

            JSONArray responses = obj.getJSONArray("d");
            if (responses.length() > 0) {
                JSONObject responseObj = responses.getJSONObject(0);

                String responseString = responseObj.getString("CustRes");
                JSONTokener tokener = new JSONTokener(responseString);
                JSONArray custResArr = new JSONArray(tokener);

                // the source table ID is read back from the echoed request args
                String sourceTableId = responseObj.getJSONObject("args").getJSONObject("args").getString("sourceTable");

                // Set from the full array length before the capped loop, so it can exceed
                // plots.size().
                response.numberOfTotalPlots = custResArr.length();

                // only keep up to MAX_PLOTS plots
                for (int i = 0; i < custResArr.length() && i < MAX_PLOTS; i++) {
                    JSONObject plotObj = custResArr.getJSONObject(i);

                    Plot plot = Plot.createFromJSONObject(plotObj, sourceTableId);
                    response.plots.add(plot);
                }
            }

            return response;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
