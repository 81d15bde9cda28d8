/*
 * Turns a table-style JSON result into a list of County filters by reading the rows array under
 * tableRes and building one County from each row's ID and County strings.
 */
package com.welvinia.magicpro.api.Responses;

import com.welvinia.magicpro.data.filters.County;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCountiesResponse {
    public ArrayList<County> counties;

    public static GetCountiesResponse createFromJSONResponse(JSONObject responseObj) {
        GetCountiesResponse response = new GetCountiesResponse();
        response.counties = new ArrayList<>();

        try {
            // A JSONException, such as a missing key, ends the loop early and is swallowed, so
            // rows added before it stay and the method still returns a non-null response.
            JSONArray countiesArr = responseObj.getJSONObject("tableRes").getJSONArray("rows");

            for (int i = 0; i < countiesArr.length(); i++) {
                JSONObject obj = countiesArr.getJSONObject(i);

                response.counties.add(new County(obj.getString("ID"), obj.getString("County")));
            }
        } catch (JSONException ex) {}

        return response;
    }
}
