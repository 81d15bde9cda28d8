/*
 * Turns a table-style JSON result into a list of Builder filters by reading the rows array under
 * tableRes and building one Builder from each row's BuilderId and BUILDER strings.
 */
package com.welvinia.magicpro.api.Responses;

import com.welvinia.magicpro.data.filters.Builder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBuildersResponse {
    public ArrayList<Builder> builders;

    public static GetBuildersResponse createFromJSONResponse(JSONObject responseObj) {
        GetBuildersResponse response = new GetBuildersResponse();
        response.builders = new ArrayList<>();

        try {
            // A JSONException, such as a missing key, ends the loop early and is swallowed, so
            // rows added before it stay and the method still returns a non-null response.
            JSONArray buildersArr = responseObj.getJSONObject("tableRes").getJSONArray("rows");

            for (int i = 0; i < buildersArr.length(); i++) {
                JSONObject obj = buildersArr.getJSONObject(i);

                response.builders.add(new Builder(obj.getString("BuilderId"), obj.getString("BUILDER")));
            }
        } catch (JSONException ex) {}

        return response;
    }
}
