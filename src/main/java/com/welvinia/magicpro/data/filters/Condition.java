/*
 * Base of every filter condition: an integer id plus subclass-specific JSON output and loading
 * from a list response's condition object.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.api.Responses.LoadListResponse;

import org.json.JSONObject;

public abstract class Condition {

    public int conditionId;

    public Condition(int conditionId) {
        this.conditionId = conditionId;
    }

    public abstract JSONObject getJSONObject();
    public abstract void loadData(LoadListResponse.ConditionObject data);
}
