/*
 * Turns a table-style JSON result into a list of ProdType filters by reading the rows array under
 * tableRes and building one ProdType from each row's ID and name strings.
 */
package com.welvinia.magicpro.api.Responses;

import com.welvinia.magicpro.data.filters.ProdType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProdTypesResponse {
    public ArrayList<ProdType> prodTypes;

    public static GetProdTypesResponse createFromJSONResponse(JSONObject responseObj) {
        GetProdTypesResponse response = new GetProdTypesResponse();
        response.prodTypes = new ArrayList<>();

        try {
            // A JSONException, such as a missing key, ends the loop early and is swallowed, so
            // rows added before it stay and the method still returns a non-null response.
            JSONArray prodTypesArr = responseObj.getJSONObject("tableRes").getJSONArray("rows");

            for (int i = 0; i < prodTypesArr.length(); i++) {
                JSONObject obj = prodTypesArr.getJSONObject(i);

                response.prodTypes.add(new ProdType(obj.getString("ID"), obj.getString("name")));
            }
        } catch (JSONException ex) {}

        return response;
    }
}
