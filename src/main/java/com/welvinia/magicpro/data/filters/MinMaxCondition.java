/*
 * Condition with a lower and upper bound kept as strings, sent and reloaded as MinValue and
 * MaxValue without parsing or range checks.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.api.Responses.LoadListResponse;

import org.json.JSONObject;

public class MinMaxCondition extends Condition {
    public String minValue;
    public String maxValue;

    public MinMaxCondition(int conditionId, String minValue, String maxValue) {
        super(conditionId);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Both setters return this so bounds can be chained, as in
     * setMinValue("1").setMaxValue("300").
     */
    public MinMaxCondition setMinValue(String minValue) {
        this.minValue = minValue;
        return this;
    }

    public MinMaxCondition setMaxValue(String maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = null;
        try {
            // The strings are passed through as given, so the base lot width default goes out as
            // "1" and "300"; an exception leaves the result null.
            json = new JSONObject()
                    .put("Id", conditionId)
                    .put("MinValue", this.minValue)
                    .put("MaxValue", this.maxValue);
        } catch (Exception ex) {

        }
        return json;
    }

    @Override
    public void loadData(LoadListResponse.ConditionObject data) {
        this.minValue = data.minValue;
        this.maxValue = data.maxValue;
    }
}
