/*
 * Turns a table-style JSON result into a list of City filters by reading the rows array under
 * tableRes and building one City from each row's CITYID and CITY strings.
 */
package com.welvinia.magicpro.api.Responses;

import com.welvinia.magicpro.data.filters.City;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCitiesResponse {
    public ArrayList<City> cities;

    public static GetCitiesResponse createFromJSONResponse(JSONObject responseObj) {
        GetCitiesResponse response = new GetCitiesResponse();
        response.cities = new ArrayList<>();

        try {
            // A JSONException, such as a missing key, ends the loop early and is swallowed, so
            // rows added before it stay and the method still returns a non-null response.
            JSONArray citiesArr = responseObj.getJSONObject("tableRes").getJSONArray("rows");

            for (int i = 0; i < citiesArr.length(); i++) {
                JSONObject obj = citiesArr.getJSONObject(i);

                response.cities.add(new City(obj.getString("CITYID"), obj.getString("CITY")));
            }
        } catch (JSONException ex) {}

        return response;
    }
}
