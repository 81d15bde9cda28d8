/*
 * Turns a paged table result into saved searches, handing each row to
 * SavedSearch.createFromJSONObject.
 */
package com.welvinia.magicpro.api.Responses;

import com.welvinia.magicpro.data.SavedSearch;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetListsResponse {
    public ArrayList<SavedSearch> lists;

    public static GetListsResponse createFromJSONResponse(JSONObject responseObj) {
        GetListsResponse response = new GetListsResponse();
        response.lists = new ArrayList<>();

        try {
            // Unlike the filter responses, the table sits inside the first element of the d array.
            // An empty d array or any later JSONException is swallowed, which leaves the list
            // empty or partly filled but never null.
            JSONArray listsArr = responseObj.getJSONArray("d").getJSONObject(0).getJSONObject("tableRes").getJSONArray("rows");
            for (int i = 0; i < listsArr.length(); i++) {
                JSONObject obj = listsArr.getJSONObject(i);

                response.lists.add(SavedSearch.createFromJSONObject(obj));
            }
        } catch (JSONException ex) {}

        return response;
    }
}
