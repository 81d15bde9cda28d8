/*
 * Holds the current search filter state and turns it into the request payload for the web service.
 * initializeFilters resets everything, then chains three batch posts: states, then counties for
 * those states, then the city, master plan, builder and product type lists for those counties,
 * whose ids fill the matching ListCondition values. getFilterData reads the same shared fields
 * (conditions, source table, states, counties, shapes, location, qConditions) and builds a JSON
 * object of mostly stringified, single-quoted parts. clearAll and the getBase methods define the
 * starting state both of them work from.
 */
package com.welvinia.magicpro.data.filters;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.welvinia.magicpro.AutoCompleteLocationAdapter;
import com.welvinia.magicpro.R;
import com.welvinia.magicpro.api.Responses.GetBuildersResponse;
import com.welvinia.magicpro.api.Responses.GetCitiesResponse;
import com.welvinia.magicpro.api.Responses.GetCountiesResponse;
import com.welvinia.magicpro.api.Responses.GetMastPlansResponse;
import com.welvinia.magicpro.api.Responses.GetProdTypesResponse;
import com.welvinia.magicpro.api.Responses.GetStatesResponse;
import com.welvinia.magicpro.api.WebServiceCallback;
import com.welvinia.magicpro.api.WebServiceConnection;
import com.welvinia.magicpro.common.GenericListener;
import com.welvinia.magicpro.common.SharedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterManager {
    /**
     * Condition ids are distinct powers of two, so a source table can list the ones it supports as
     * one bitmask; getFilterData tests each id with a bitwise AND against sourceTableConditions.
     * For example 0x7EB has every bit here set except 4 and 16.
     */
    public static final int CONDITION_LOT_WIDTH_ID = 1;
    public static final int CONDITION_BASE_PRICE_ID = 2;
    public static final int CONDITION_COE_PRICE_ID = 4;
    public static final int CONDITION_SQFT_ID = 8;
    public static final int CONDITION_DATE_ID = 16;
    public static final int CONDITION_ZIP_ID = 32;
    public static final int CONDITION_CITY_ID = 64;
    public static final int CONDITION_MAST_PLAN_ID = 128;
    public static final int CONDITION_BUILDER_ID = 256;
    public static final int CONDITION_PROD_TYPE_ID = 512;
    public static final int CONDITION_SUBDIVISION_ID = 1024;

    /**
     * Keys of the quick-search map sent as the qconditions part; location and tag get special
     * handling in getFilterData.
     */
    public static final String QCONDITION_LOCATION = "location";
    public static final String QCONDITION_LOW_PRICE= "lowprice";
    public static final String QCONDITION_HIGH_PRICE = "hiprice";
    public static final String QCONDITION_NUM_BEDS = "numbdrms";
    public static final String QCONDITION_NUM_BATHS = "numbaths";
    public static final String QCONDITION_SQFT = "numsqft";
    public static final String QCONDITION_NUM_GARAGE = "numgar";
    public static final String QCONDITION_NUM_LEVELS = "numlevels";
    public static final String QCONDITION_TAG = "tag";

    /**
     * These starting values are replaced at once, since the constructor calls clearAll.
     */
    public ArrayList<Condition> conditions = new ArrayList<Condition>();
    public ArrayList<Shape> shapes = new ArrayList<Shape>();
    /**
     * Its sourceTableConditions mask decides which conditions are sent, and its id goes into the
     * list requests and the filter data, so it must be set whenever those run.
     */
    public SourceTable sourceTable;

    /**
     * State abbreviations and county ids filled in order by initializeFilters; both are sent as
     * the location part of the filter data, and the counties scope the third batch of requests.
     */
    public ArrayList<String> locationStates = new ArrayList<String>();
    public ArrayList<String> locationCounties = new ArrayList<String>();
    /**
     * When set, its value replaces the location entry of the quick-search map and the tag becomes
     * QS; null means tag M with no location key.
     */
    public AutoCompleteLocationAdapter.Location location;
    public HashMap<String, String> qConditions = new HashMap<String, String>();

    /**
     * Runs clearAll so a new manager starts from the base source table, conditions and
     * quick-search map.
     */
    public FilterManager() {
        clearAll();
    }

    /**
     * Returns the same shape so a caller can add it and keep the reference in one expression; no
     * copy or duplicate check is made.
     */
    public Shape addShape(Shape s) {
        shapes.add(s);
        return s;
    }
    public void clearShapes() {
        shapes.clear();
    }
    /**
     * Only drops the chosen location; the quick-search map keeps its own location entry, which
     * getFilterData overrides or removes anyway.
     */
    public void clearLocation() {
        location = null;
    }

    /**
     * Resets all state, then loads the location and list-condition options through three chained
     * batch posts, each started from the previous one's onSuccess so it can use the ids just
     * received. The callback's onComplete runs once at the end of the chain, whether it ended in
     * success, a service error or a JSONException at any step, with no sign of which; the callback
     * may be null. Lists filled by earlier steps stay filled when a later step fails.
     */
    public void initializeFilters(final GenericListener callback) {
        clearAll();
        try {
            // The first request asks for the state list; the outer args object holds the pdName
            // and an empty inner args object.
            final JSONArray arr = new JSONArray();
            arr.put(new JSONObject()
                            .put("cmdCode", "GetPDTable")
                            .put("objName", "StateDD")
                            .put("args", new JSONObject()
                                            .put("args", new JSONObject())
                                            .put("pdName", "State")
                            )
            );
            WebServiceConnection conn = new WebServiceConnection();
            // The endpoint URL comes from a string resource of the shared application context, so
            // SharedData must hold a context before this runs.
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), arr, new WebServiceCallback() {
                @Override
                public void onSuccess(final WebServiceConnection request, final JSONObject responseData) {
                    try {
                        // Each batch answer carries its results in array d, one entry per request,
                        // in the order the requests were put.
                        JSONObject statesResponseObj = responseData.getJSONArray("d").getJSONObject(0);

                        GetStatesResponse statesResponse = GetStatesResponse.createFromJSONResponse(statesResponseObj);
                        // Only abbreviations are kept; they become the filter for the county
                        // request and part of the location data.
                        for(State s : statesResponse.states) {
                            locationStates.add(s.abbreviation);
                        }
                        try {
                            JSONArray arr = new JSONArray();
                            // States are sent as one quoted, comma-separated string: with AZ and
                            // NV it becomes 'AZ','NV', and an empty state list gives ''.
                            arr.put(new JSONObject()
                                            .put("cmdCode", "GetPDTable")
                                            .put("objName", "CountyDD")
                                            .put("args", new JSONObject()
                                                            .put("args", new JSONObject()
                                                                            .put("States", "'" + TextUtils.join("','", locationStates) + "'")
                                                            )
                                                            .put("pdName", "Counties")
                                            )
                            );
                            WebServiceConnection conn = new WebServiceConnection();
                            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), arr, new WebServiceCallback() {
                                @Override
                                public void onSuccess(final WebServiceConnection request, final JSONObject responseData) {
                                    try {
                                        JSONObject countiesResponseObj = responseData.getJSONArray("d").getJSONObject(0);

                                        GetCountiesResponse countiesResponse = GetCountiesResponse.createFromJSONResponse(countiesResponseObj);
                                        // County ids are collected, not names, and the next
                                        // requests join them with plain commas and no quotes.
                                        for(County c : countiesResponse.counties) {
                                            locationCounties.add(c.id);
                                        }
                                        try {
                                            // Four requests go in one batch, one per ListCondition
                                            // id, all scoped by the same county list and by the
                                            // source table id as it stands when this runs.
                                            JSONArray arr = new JSONArray();
                                            arr.put(new JSONObject()
                                                            .put("cmdCode", "GetPDTable")
                                                            .put("objName", "ctl00_Filter1_ctl00_ValueDD")
                                                            .put("args", new JSONObject()
                                                                            .put("args", new JSONObject()
                                                                                    .put("Counties", TextUtils.join(",", locationCounties))
                                                                                    .put("conditionId", CONDITION_CITY_ID)
                                                                                    .put("sourceTableId", sourceTable.sourceTableId)
                                                                            )
                                                                            .put("pdName", "Condition")
                                                            )
                                            );
                                            arr.put(new JSONObject()
                                                            .put("cmdCode", "GetPDTable")
                                                            .put("objName", "ctl00_Filter1_ctl02_ValueDD")
                                                            .put("args", new JSONObject()
                                                                            .put("args", new JSONObject()
                                                                                    .put("Counties", TextUtils.join(",", locationCounties))
                                                                                    .put("conditionId", CONDITION_MAST_PLAN_ID)
                                                                                    .put("sourceTableId", sourceTable.sourceTableId)
                                                                            )
                                                                            .put("pdName", "Condition")
                                                            )
                                            );
                                            arr.put(new JSONObject()
                                                            .put("cmdCode", "GetPDTable")
                                                            .put("objName", "ctl00_Filter1_ctl03_ValueDD")
                                                            .put("args", new JSONObject()
                                                                            .put("args", new JSONObject()
                                                                                    .put("Counties", TextUtils.join(",", locationCounties))
                                                                                    .put("conditionId", CONDITION_BUILDER_ID)
                                                                                    .put("sourceTableId", sourceTable.sourceTableId)
                                                                            )
                                                                            .put("pdName", "Condition")
                                                            )
                                            );
                                            arr.put(new JSONObject()
                                                            .put("cmdCode", "GetPDTable")
                                                            .put("objName", "ctl00_Filter1_ctl06_ValueDD")
                                                            .put("args", new JSONObject()
                                                                            .put("args", new JSONObject()
                                                                                    .put("Counties", TextUtils.join(",", locationCounties))
                                                                                    .put("conditionId", CONDITION_PROD_TYPE_ID)
                                                                                    .put("sourceTableId", sourceTable.sourceTableId)
                                                                            )
                                                                            .put("pdName", "Condition")
                                                            )
                                            );

                                            WebServiceConnection conn = new WebServiceConnection();
                                            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), arr, new WebServiceCallback() {
                                                @Override
                                                public void onSuccess(final WebServiceConnection request, final JSONObject responseData) {
                                                    try {
                                                        // Results are read by position, so indexes 0 to 3
                                                        // must stay in step with the order of the four
                                                        // arr.put calls above: city, master plan, builder,
                                                        // product type.
                                                        JSONArray responseArr = responseData.getJSONArray("d");
                                                        JSONObject citiesResponseObj = responseArr.getJSONObject(0);
                                                        JSONObject mastPlanResponseObj = responseArr.getJSONObject(1);
                                                        JSONObject buildersResponseObj = responseArr.getJSONObject(2);
                                                        JSONObject prodTypesResponseObj = responseArr.getJSONObject(3);

                                                        GetCitiesResponse citiesResponse = GetCitiesResponse.createFromJSONResponse(citiesResponseObj);
                                                        // Ids are appended to the values list of the
                                                        // condition with that id; the cast holds because
                                                        // getBaseConditions creates these ids as
                                                        // ListCondition, and those lists started empty after
                                                        // the clearAll at the start.
                                                        for(City c : citiesResponse.cities) {
                                                            ((ListCondition)getCondition(CONDITION_CITY_ID)).values.add(c.id);
                                                        }

                                                        GetMastPlansResponse mastPlansResponse = GetMastPlansResponse.createFromJSONResponse(mastPlanResponseObj);
                                                        for(MastPlan m : mastPlansResponse.mastPlans) {
                                                            ((ListCondition)getCondition(CONDITION_MAST_PLAN_ID)).values.add(m.id);
                                                        }

                                                        GetBuildersResponse buildersResponse = GetBuildersResponse.createFromJSONResponse(buildersResponseObj);
                                                        for(Builder b : buildersResponse.builders) {
                                                            ((ListCondition)getCondition(CONDITION_BUILDER_ID)).values.add(b.id);
                                                        }

                                                        GetProdTypesResponse prodTypesResponse = GetProdTypesResponse.createFromJSONResponse(prodTypesResponseObj);
                                                        for(ProdType p : prodTypesResponse.prodTypes) {
                                                            ((ListCondition)getCondition(CONDITION_PROD_TYPE_ID)).values.add(p.id);
                                                        }

                                                        // Reached only after all four lists are filled.
                                                        if(callback != null) {
                                                            callback.onComplete();
                                                        }
                                                    }
                                                    catch(JSONException e) {
                                                        // A parse error partway leaves the lists filled so
                                                        // far, and the listener is still told the chain
                                                        // finished.
                                                        if(callback != null) {
                                                            callback.onComplete();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onError(final WebServiceConnection request, final Exception exception) {
                                                    if(callback != null) {
                                                        callback.onComplete();
                                                    }
                                                }
                                            });
                                        } catch (JSONException e1) {
                                            if(callback != null) {
                                                callback.onComplete();
                                            }
                                        }
                                    }
                                    catch(JSONException e) {
                                        if(callback != null) {
                                            callback.onComplete();
                                        }
                                    }
                                }

                                @Override
                                public void onError(final WebServiceConnection request, final Exception exception) {
                                    if(callback != null) {
                                        callback.onComplete();
                                    }
                                }
                            });
                        } catch(JSONException e1) {
                            if(callback != null) {
                                callback.onComplete();
                            }
                        }
                    } catch(JSONException e1) {
                        if(callback != null) {
                            callback.onComplete();
                        }
                    }
                }

                @Override
                public void onError(final WebServiceConnection request, final Exception exception) {
                    if(callback != null) {
                        callback.onComplete();
                    }
                }
            });
        } catch (JSONException e) {
            // Building the first request failed, so nothing was sent.
            if(callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Builds the payload from the current state. Conditions, location and shapes are JSON text
     * with every double quote turned into a single quote, so {"Id":1} is sent as {'Id':1};
     * qconditions stays plain JSON text, sourceTable is the id string and areas is always the
     * literal []. Returns null if any JSON step throws.
     */
    public JSONObject getFilterData() {
        JSONObject data;
        try {
            data = new JSONObject();
            JSONArray conditionsArr = new JSONArray();
            for(Condition c : this.conditions) {
                // Only conditions whose id bit is set in the source table mask are sent. With the
                // base mask 0x7EB (2027), COE price (2027 & 4 = 0) and date (2027 & 16 = 0) are
                // skipped, while lot width (2027 & 1 = 1) is kept.
                if((sourceTable.sourceTableConditions & c.conditionId) != 0) {
                    conditionsArr.put(c.getJSONObject());
                }
            }
            data.put("conditions", conditionsArr.toString().replace("\"", "'"));

            JSONArray statesArr = new JSONArray();
            for(String state : locationStates) {
                statesArr.put(state);
            }
            JSONArray countiesArr = new JSONArray();
            for(String county : locationCounties) {
                countiesArr.put(county);
            }
            // States and counties go as two arrays inside one object, stringified and
            // single-quoted like the conditions.
            data.put("location", new JSONObject()
                    .put("States", statesArr)
                    .put("Counties", countiesArr)
                    .toString().replace("\"", "'")
            );

            JSONArray shapesArray = new JSONArray();
            for(Shape shape : shapes) {
                JSONObject shapeObj = new JSONObject();
                // Every shape is sent as a polygon with its colors as ints and its points as
                // latitude/longitude objects; the line width is not sent.
                shapeObj.put("ShapeType", "Polygon")
                        .put("LineColor", shape.getLineColor())
                        .put("FillColor", shape.getFillColor());
                JSONArray pointsArr = new JSONArray();
                for (LatLng pnt : shape.getPoints()) {
                    pointsArr.put(new JSONObject()
                                .put("Latitude", pnt.latitude)
                                .put("Longitude", pnt.longitude)
                    );
                }
                shapeObj.put("Points", pointsArr);
                shapesArray.put(shapeObj);
            }
            data.put("shapes", shapesArray.toString().replace("\"", "'"));
            JSONObject qConditionsObj = new JSONObject();
            // Copies every quick-search entry, but whatever the map holds under location is
            // overwritten or removed by the branch below, so the base {} never reaches the output.
            for(Map.Entry<String,String> entry : qConditions.entrySet()) {
                qConditionsObj.put(entry.getKey(), entry.getValue());
            }
            // A chosen location marks a quick search with tag QS; without one the tag is forced to
            // M, overriding any tag in the map.
            if(location != null) {
                qConditionsObj.put(QCONDITION_LOCATION, location.value);
                qConditionsObj.put(QCONDITION_TAG, "QS");
            } else {
                qConditionsObj.remove(QCONDITION_LOCATION);
                qConditionsObj.put(QCONDITION_TAG, "M");
            }
            data.put("qconditions", qConditionsObj.toString());
            // sourceTable must be set here and in the condition loop, since only JSONException is
            // turned into a null result.
            data.put("sourceTable", sourceTable.sourceTableId);
            data.put("areas", "[]");

        } catch (JSONException e) {
            data = null;
        }
        return data;

    }

    /**
     * Linear scan returning the first condition with that id, or null if none; the base list has
     * one condition per id, so callers cast the result to the subtype they know that id has.
     */
    public Condition getCondition(int conditionId) {
        Condition foundCondition = null;
        for(Condition c : conditions) {
            if(c.conditionId == conditionId) {
                foundCondition = c;
                break;
            }
        }
        return foundCondition;
    }

    /**
     * Source table id 2 with mask 0x7EB (2027), which enables every condition except COE price (4)
     * and date (16); it has no name or data role, so its toString gives null.
     */
    public SourceTable getBaseSourceTable() {
        return new SourceTable("2", 0x7EB);
    }
    /**
     * Assigns new objects to every field instead of clearing the old ones, so any list a caller
     * took earlier keeps its old contents and later changes go only to the new lists.
     */
    public void clearAll() {
        sourceTable = getBaseSourceTable();
        conditions = getBaseConditions();
        shapes = getBaseShapes();
        location = getBaseLocation();
        locationStates = getBaseStates();
        locationCounties = getBaseCounties();
        qConditions = getBaseQConditions();
    }

    /**
     * Defaults for all eleven conditions, one per id constant. Min/max bounds are strings, the
     * date range starts open and is sent as empty strings, the zip and subdivision fields start
     * empty, and the four lists start empty with allSelected false until initializeFilters fills
     * them.
     */
    public ArrayList<Condition> getBaseConditions() {
        ArrayList<Condition> baseConditions = new ArrayList<Condition>();
        baseConditions.add(new MinMaxCondition(CONDITION_LOT_WIDTH_ID, "1", "300"));
        baseConditions.add(new MinMaxCondition(CONDITION_BASE_PRICE_ID, "1", "99000000"));
        baseConditions.add(new MinMaxCondition(CONDITION_COE_PRICE_ID, "1", "99000000"));
        baseConditions.add(new MinMaxCondition(CONDITION_SQFT_ID, "1", "5000000"));
        baseConditions.add(new DateRangeCondition(CONDITION_DATE_ID, null, null));
        baseConditions.add(new TextCondition(CONDITION_ZIP_ID, ""));
        baseConditions.add(new ListCondition(CONDITION_CITY_ID, new String[]{}, false));
        baseConditions.add(new ListCondition(CONDITION_MAST_PLAN_ID, new String[]{}, false));
        baseConditions.add(new ListCondition(CONDITION_BUILDER_ID, new String[]{}, false));
        baseConditions.add(new ListCondition(CONDITION_PROD_TYPE_ID, new String[]{}, false));
        baseConditions.add(new NameValuePairCondition(CONDITION_SUBDIVISION_ID, "", ""));
        return baseConditions;
    }


    /**
     * Fresh empty lists, so each reset starts without shapes, states or counties.
     */
    public ArrayList<Shape> getBaseShapes() {
        return new ArrayList<Shape>();
    }
    public ArrayList<String> getBaseStates() {
        return new ArrayList<String>();
    }
    public ArrayList<String> getBaseCounties() {
        return new ArrayList<String>();
    }
    /**
     * No location by default, which makes getFilterData send tag M.
     */
    public AutoCompleteLocationAdapter.Location getBaseLocation() {
        return null;
    }

    /**
     * Every quick-search key starts present: location as {}, which is never sent as is, tag M, and
     * the rest as empty strings, which are sent as empty values.
     */
    public HashMap<String,String> getBaseQConditions() {
        HashMap<String,String> baseQConditions = new HashMap<String, String>();
        baseQConditions.put(QCONDITION_LOCATION, "{}");
        baseQConditions.put(QCONDITION_LOW_PRICE, "");
        baseQConditions.put(QCONDITION_HIGH_PRICE, "");
        baseQConditions.put(QCONDITION_NUM_BEDS, "");
        baseQConditions.put(QCONDITION_NUM_BATHS, "");
        baseQConditions.put(QCONDITION_SQFT, "");
        baseQConditions.put(QCONDITION_NUM_GARAGE, "");
        baseQConditions.put(QCONDITION_NUM_LEVELS, "");
        baseQConditions.put(QCONDITION_TAG, "M");

        return baseQConditions;
    }
}
