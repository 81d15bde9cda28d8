/*
 * Condition pairing a name with a value, carried in the same MinValue and MaxValue fields that the
 * range conditions use.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.api.Responses.LoadListResponse;

import org.json.JSONObject;

public class NameValuePairCondition extends Condition {
    public String value;
    public String name;

    /**
     * The constructor takes value before name, the reverse of the JSON order.
     */
    public NameValuePairCondition(int conditionId, String value, String name) {
        super(conditionId);
        this.value = value;
        this.name = name;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = null;
        try {
            // Name goes out as MinValue and value as MaxValue, and loadData reads them back the
            // same way round, so a save and reload keep the pair intact.
            json = new JSONObject()
                    .put("Id", conditionId)
                    .put("MinValue", this.name)
                    .put("MaxValue", this.value);
        } catch (Exception ex) {

        }
        return json;
    }

    @Override
    public void loadData(LoadListResponse.ConditionObject data) {
        this.name = data.minValue;
        this.value = data.maxValue;
    }

    public NameValuePairCondition setName(String name) {
        this.name = name;
        return this;
    }

    public NameValuePairCondition setValue(String value) {
        this.value = value;
        return this;
    }

}
