/*
 * Builds the JSON request for each server command and sends it through a new WebServiceConnection
 * each time. Every method except getLocations wraps one command object in an array and passes it
 * to batchJsonPost with the api_url resource. Custom commands name the real command in a nested
 * cmdCode. GetPage and DelRow instead name the UserRequests table in the top-level objName.
 * Building errors go to the callback's onError with a null connection. Results arrive only through
 * the callback.
 */
package com.welvinia.magicpro.api;

import android.net.Uri;

import com.welvinia.magicpro.BuildConfig;
import com.welvinia.magicpro.R;
import com.welvinia.magicpro.common.SharedData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
    /**
     * Sends the email and password as the Login command's args. Of all the requests here, only
     * this one carries onRes.
     */
    public void login(String email, String password, WebServiceCallback callback) {
        try {
            JSONArray bodyArray = new JSONArray();

            JSONObject emailJson = new JSONObject().put("email", email).put("password", password);

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "Custom")
                    .put("args", new JSONObject()
                            .put("cmdCode", "Login")
                            .put("objName", "")
                            .put("onRes", "0")
                            .put("args", emailJson)
                    );

            bodyArray.put(jsonBody); // formatted like this: [{"cmdCode":"Custom","args":{"cmdCode":"Login","objName":"","onRes":"0","args":{"email":"...","password":"..."}}}]

            WebServiceConnection conn = new WebServiceConnection();
            // The URL is read from resources on every call, so SharedData's applicationContext
            // must already be set. If it is not, the resulting NullPointerException is not caught
            // by the JSONException handler.
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            // onError receives null for the connection because none was created before the
            // exception.
            if (callback != null) {
                callback.onError(null, ex);
            }
        }
    }

    /**
     * LoginInfo takes an empty args object.
     */
    public void getLoginInfo(WebServiceCallback callback) {
        try {
            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "Custom")
                    .put("args", new JSONObject()
                            .put("cmdCode", "LoginInfo")
                            .put("objName", "")
                            .put("args", new JSONObject())
                    );

            bodyArray.put(jsonBody); // formatted like this: [{"cmdCode":"Custom","args":{"cmdCode":"LoginInfo","objName":"","args":{}}}]

            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }

    }

    /**
     * With org.json, put with a null value removes the key, so the posted Logout command has no
     * args field at all.
     */
    public void logout(WebServiceCallback callback) {
        try {
            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "Custom")
                    .put("args", new JSONObject()
                            .put("cmdCode", "Logout")
                            .put("objName", "")
                            .put("args", null)
                    );

            bodyArray.put(jsonBody);

            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }
    }

    /**
     * Not a batch post but a GET to location_api_url, with an empty shapesjson list and the
     * URL-encoded term. For example, a search term containing a space is sent with %20. Nothing
     * here builds JSON, so there is no try block, and errors reach the callback only through the
     * connection.
     */
    public void getLocations(String searchTerm, WebServiceCallback callback) {
        WebServiceConnection conn = new WebServiceConnection();

        conn.get(String.format("%s?shapesjson=[]&term=%s", SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.location_api_url), Uri.encode(searchTerm)), callback);
    }

    /**
     * filterData becomes the GetPlots args exactly as passed, so the caller decides its entire
     * content.
     */
    public void getPlots(JSONObject filterData, WebServiceCallback callback) {
        try {
            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "Custom")
                    .put("args", new JSONObject()
                            .put("cmdCode", "GetPlots")
                            .put("objName", "")
                            .put("args", filterData)
                    );

            bodyArray.put(jsonBody);

            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }

        // JSONObject: d -> 0 -> CustRes -> JSONArray -> JSONObjects
    }

    /**
     * Fetches the UserRequests table with a GetPage command rather than a Custom one, as a single
     * page of up to 10000 rows sorted by date. The page and page size are sent as strings.
     */
    public void getLists(WebServiceCallback callback) {
        try {
            JSONObject getListArgs = new JSONObject();
            // Only the vinbs build sends TableId.
            if (BuildConfig.FLAVOR.equals("vinbs")) {
                getListArgs.put("TableId", 2);
            }
            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "GetPage")
                    .put("objName", "UserRequests")
                    .put("args", new JSONObject()
                            .put("args", getListArgs)
                            .put("page", "1")
                            .put("pagesize", "10000")
                            .put("sort", "date")
                    );

            bodyArray.put(jsonBody);

            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }
    }

    /**
     * SendCustomRequest passes the list id as reqid and the email as user.
     */
    public void sendSavedSearch(String listId, String email, WebServiceCallback callback) {
        try {
            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "Custom")
                    .put("args", new JSONObject()
                            .put("args", new JSONObject()
                                .put("reqid", listId)
                                .put("user", email))
                            .put("cmdCode", "SendCustomRequest")
                            .put("objName", "")
                    );

            bodyArray.put(jsonBody);
            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }
    }

    /**
     * LoadUserRequest passes the list id as requestId. LoadListResponse reads a requestId key back
     * from args.args of a reply.
     */
    public void loadList(String listId, WebServiceCallback callback) {
        try {
            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "Custom")
                    .put("args", new JSONObject()
                            .put("args", new JSONObject()
                                    .put("requestId", listId))
                            .put("cmdCode", "LoadUserRequest")
                            .put("objName", "")
                    );

            bodyArray.put(jsonBody);
            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }
    }

    /**
     * SrcTables takes an empty args object.
     */
    public void getReportTypes(WebServiceCallback callback) {
        try {
            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "Custom")
                    .put("args", new JSONObject()
                            .put("cmdCode", "SrcTables")
                            .put("objName", "")
                            .put("args", new JSONObject())
                    );

            bodyArray.put(jsonBody);

            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }
    }

    /**
     * Adds userRequestName to the caller's filterData in place, so that object keeps the key after
     * the call. A null requestName removes any existing userRequestName instead.
     */
    public void saveUserRequest(JSONObject filterData, String requestName, WebServiceCallback callback) {
        try {
            filterData.put("userRequestName", requestName);

            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "Custom")
                    .put("args", new JSONObject()
                            .put("cmdCode", "SaveUserRequest")
                            .put("objName", "")
                            .put("args", filterData)
                    );

            bodyArray.put(jsonBody);

            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }
    }

    /**
     * Deletes a row with the list id as rowId. Like GetPage, it names the UserRequests table in
     * the top-level objName.
     */
    public void deleteList(String listId, WebServiceCallback callback) {
        try {
            JSONArray bodyArray = new JSONArray();

            JSONObject jsonBody = new JSONObject()
                    .put("cmdCode", "DelRow")
                    .put("objName", "UserRequests")
                    .put("args", new JSONObject()
                            .put("rowId", listId)
                            .put("args", new JSONObject())
                    );

            bodyArray.put(jsonBody);
            WebServiceConnection conn = new WebServiceConnection();
            conn.batchJsonPost(SharedData.getSharedInstance().applicationContext.getResources().getString(R.string.api_url), bodyArray, callback);
        } catch (JSONException ex) {
            if (callback != null) {
                callback.onError(null, ex);
            }
        }
    }
}
