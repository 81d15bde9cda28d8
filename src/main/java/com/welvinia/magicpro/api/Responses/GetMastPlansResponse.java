/*
 * Turns a table-style JSON result into a list of MastPlan filters by reading the rows array under
 * tableRes and building one MastPlan from each row's MPID and MASTPLAN strings.
 */
package com.welvinia.magicpro.api.Responses;

import com.welvinia.magicpro.data.filters.MastPlan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMastPlansResponse {
    public ArrayList<MastPlan> mastPlans;

    public static GetMastPlansResponse createFromJSONResponse(JSONObject responseObj) {
        GetMastPlansResponse response = new GetMastPlansResponse();
        response.mastPlans = new ArrayList<>();

        try {
            // A JSONException, such as a missing key, ends the loop early and is swallowed, so
            // rows added before it stay and the method still returns a non-null response.
            JSONArray mastPlansArr = responseObj.getJSONObject("tableRes").getJSONArray("rows");

            for (int i = 0; i < mastPlansArr.length(); i++) {
                JSONObject obj = mastPlansArr.getJSONObject(i);

                response.mastPlans.add(new MastPlan(obj.getString("MPID"), obj.getString("MASTPLAN")));
            }
        } catch (JSONException ex) {}

        return response;
    }
}
