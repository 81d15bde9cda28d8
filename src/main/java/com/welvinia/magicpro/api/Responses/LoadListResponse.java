/*
 * Rebuilds a saved search from the request arguments that the server echoes back: the request id,
 * the source table, the drawn shapes, the filter conditions, and the chosen states and counties.
 * The shapes, conditions and location values each arrive as strings of JSON and are parsed
 * separately. A JSONException prints its stack trace and stops parsing where it occurred. The
 * partly filled response is still returned.
 */
package com.welvinia.magicpro.api.Responses;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.welvinia.magicpro.data.filters.Shape;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoadListResponse {
    /**
     * Every field starts as an empty string or empty list, so a response whose parsing fails early
     * still has non-null values to read.
     */
    public String requestId = "";
    public String sourceTable = "";
    public ArrayList<Shape> shapes = new ArrayList<>();
    public ArrayList<ConditionObject> conditions = new ArrayList<>();
    public ArrayList<String> locationStates = new ArrayList<>();
    public ArrayList<String> locationCounties = new ArrayList<>();

    /**
     * One stored filter condition. Its bounds are kept as strings, Values is kept as a list of
     * strings, and AllSelected is kept as a flag.
     */
    public static class ConditionObject {
        public int conditionId;
        public String minValue;
        public String maxValue;
        public ArrayList<String> values = new ArrayList<>();
        public boolean allSelected;
    }

    /**
     * Parsing runs in a fixed order: identifiers, then shapes, then conditions, then location. For
     * example, a malformed conditions string leaves shapes complete, conditions partly filled, and
     * locationStates and locationCounties empty.
     */
    public static LoadListResponse createFromJSONResponse(JSONObject responseObj, Context ctx) {
        LoadListResponse response = new LoadListResponse();

        try {
            // the request data is nested under "args" -> "args"
            JSONObject args = responseObj.getJSONObject("args").getJSONObject("args");
            response.requestId = args.getString("requestId");
            response.sourceTable = args.getString("sourceTable");

            // shape points
            JSONArray shapesArr = new JSONArray(args.getString("shapes"));

            // Each element's Points array of Latitude and Longitude pairs becomes one Shape. The
            // ctx argument is needed only for Shape.shapeFromPointsUsingDefaults.
            for (int shapeIdx = 0; shapeIdx < shapesArr.length(); shapeIdx++) {
                JSONObject shapeObj = shapesArr.getJSONObject(shapeIdx);
                JSONArray pointsArr = shapeObj.getJSONArray("Points");

                ArrayList<LatLng> points = new ArrayList<>();
                for (int pointIdx = 0; pointIdx < pointsArr.length(); pointIdx++) {
                    JSONObject pointObj = pointsArr.getJSONObject(pointIdx);
                    points.add(new LatLng(pointObj.getDouble("Latitude"), pointObj.getDouble("Longitude")));
                }

                Shape shape = Shape.shapeFromPointsUsingDefaults(ctx, points);
                response.shapes.add(shape);
            }

            // conditions
            JSONArray conditionsArr = new JSONArray(args.getString("conditions"));
            // Id and AllSelected are required for every condition, and so is the Values key,
            // because get throws when a key is absent.
            for (int conditionIdx = 0; conditionIdx < conditionsArr.length(); conditionIdx++) {
                JSONObject conditionObj = conditionsArr.getJSONObject(conditionIdx);

                ConditionObject obj = new ConditionObject();
                obj.conditionId = conditionObj.getInt("Id");
                // A missing or JSON null bound reads as "".
                obj.minValue = conditionObj.isNull("MinValue") ? "" : conditionObj.getString("MinValue");
                obj.maxValue = conditionObj.isNull("MaxValue") ? "" : conditionObj.getString("MaxValue");

                // Values is fetched untyped because it may not be an array. Anything else, such as
                // JSON null, is skipped, and values stays empty.
                Object valuesObj = conditionObj.get("Values");
                if (valuesObj instanceof JSONArray) {
                    JSONArray valuesArr = (JSONArray) valuesObj;
                    for (int valuesIdx = 0; valuesIdx < valuesArr.length(); valuesIdx++) {
                        obj.values.add(valuesArr.getString(valuesIdx));
                    }
                }

                obj.allSelected = conditionObj.getBoolean("AllSelected");

                response.conditions.add(obj);
            }

            // locations (a JSON object encoded as a string)
            JSONObject locationObj = new JSONObject(new JSONTokener(args.getString("location")));
            // Both the States and Counties arrays must be present, or the exception leaves the
            // remaining location lists empty. Each entry is copied as a string.
            JSONArray statesArr = locationObj.getJSONArray("States");
            for (int statesIdx = 0; statesIdx < statesArr.length(); statesIdx++) {
                response.locationStates.add(statesArr.getString(statesIdx));
            }

            JSONArray countiesArr = locationObj.getJSONArray("Counties");
            for (int countiesIdx = 0; countiesIdx < countiesArr.length(); countiesIdx++) {
                response.locationCounties.add(countiesArr.getString(countiesIdx));
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return response;
    }
}
