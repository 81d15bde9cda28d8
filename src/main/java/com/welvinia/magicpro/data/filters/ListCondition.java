/*
 * Condition that sends a list of selected value strings with an all-selected flag, and takes both
 * back from a loaded response.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.api.Responses.LoadListResponse;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListCondition extends Condition {

    public ArrayList<String> values;
    public boolean allSelected;

    /**
     * Keeps the given list itself rather than a copy, so FilterManager adds option ids straight
     * into it.
     */
    public ListCondition(int conditionId, ArrayList<String> values, boolean allSelected) {
        super(conditionId);
        this.values = values;
        this.allSelected = allSelected;
    }
    public ListCondition(int conditionId, String[] values, boolean allSelected) {
        // Copies the array into a new ArrayList because Arrays.asList alone is fixed-size and
        // later add calls on it would fail.
        this(conditionId, new ArrayList<String>(Arrays.asList(values)), allSelected);
    }


    @Override
    public JSONObject getJSONObject() {
        JSONObject json = null;
        try {
            JSONArray valuesArr = new JSONArray();
            for(String value : this.values) {
                valuesArr.put(value);
            }
            json = new JSONObject()
                    .put("Id", conditionId)
                    .put("Values", valuesArr)
                    .put("AllSelected", allSelected);
        } catch (Exception ex) {

        }
        return json;
    }

    @Override
    public void loadData(LoadListResponse.ConditionObject data) {
        // Replaces the list reference with the loaded one instead of copying the values.
        this.values = data.values;
        this.allSelected = data.allSelected;
    }
}
