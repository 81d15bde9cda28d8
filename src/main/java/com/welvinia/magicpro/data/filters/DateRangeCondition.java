/*
 * Condition over an optional date range, where null means an open bound; getJSONObject writes each
 * bound through Util.formatDate and loadData reads both back with Util.parseDate.
 */
package com.welvinia.magicpro.data.filters;

import com.welvinia.magicpro.api.Responses.LoadListResponse;
import com.welvinia.magicpro.common.Util;

import java.util.Date;

import org.json.JSONObject;

public class DateRangeCondition extends Condition {

    public Date minValue = null;
    public Date maxValue = null;

    public DateRangeCondition(int conditionId, Date minValue, Date maxValue) {
        super(conditionId);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Both setters return this so the two bounds can be set in one chained call.
     */
    public DateRangeCondition setMinValue(Date minValue) {
        this.minValue = minValue;
        return this;
    }

    public DateRangeCondition setMaxValue(Date maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = null;
        try {
            // A null bound is sent as an empty string, so the base condition with both bounds null
            // yields MinValue and MaxValue of ""; any exception while building leaves the result
            // null.
            json = new JSONObject()
                    .put("Id", conditionId)
                    .put("MinValue", minValue == null ? "" : Util.formatDate(minValue))
                    .put("MaxValue", maxValue == null ? "" : Util.formatDate(maxValue));
        } catch (Exception ex) {

        }
        return json;
    }

    @Override
    public void loadData(LoadListResponse.ConditionObject data) {
        this.minValue = Util.parseDate(data.minValue);
        this.maxValue = Util.parseDate(data.maxValue);
    }
}
