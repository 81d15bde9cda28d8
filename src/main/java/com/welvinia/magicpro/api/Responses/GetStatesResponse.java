/*
 * Turns a table-style JSON result into a list of State filters. It reads the rows array under
 * tableRes and pairs each quoted Column1 id with the row's State name.
 */
package com.welvinia.magicpro.api.Responses;

import com.welvinia.magicpro.common.StringUtils;
import com.welvinia.magicpro.data.filters.State;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStatesResponse {
    public ArrayList<State> states;

    public static GetStatesResponse createFromJSONResponse(JSONObject responseObj) {
        GetStatesResponse response = new GetStatesResponse();
        response.states = new ArrayList<>();

        try {
            // JSONExceptions are swallowed, so a partial or empty list is returned, never null.
            JSONArray statesArr = responseObj.getJSONObject("tableRes").getJSONArray("rows");

            for (int i = 0; i < statesArr.length(); i++) {
                JSONObject obj = statesArr.getJSONObject(i);

                // strip the "'" around the ID
                response.states.add(new State(StringUtils.strip(obj.getString("Column1"), "'"), obj.getString("State")));
            }
        } catch (JSONException ex) {}

        return response;
    }
}
