/*
 * Condition holding one text value, such as the zip condition in the base list.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.api.Responses.LoadListResponse;

import org.json.JSONObject;

public class TextCondition extends Condition {
    public String value;

    public TextCondition(int conditionId, String value) {
        super(conditionId);
        this.value = value;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = null;
        try {
            // The single value is sent as both MinValue and MaxValue, so an empty value gives two
            // empty fields; loadData reads only MinValue back.
            json = new JSONObject()
                    .put("Id", conditionId)
                    .put("MinValue", this.value)
                    .put("MaxValue", this.value);
        } catch (Exception ex) {

        }
        return json;
    }

    @Override
    public void loadData(LoadListResponse.ConditionObject data) {
        this.value = data.minValue;
    }

    /**
     * Returns this for chaining.
     */
    public TextCondition setValue(String value) {
        this.value = value;
        return this;
    }
}
