/*
 * Reads the user's Level and DataRoles integers from the reply. The CustRes value is a string that
 * must be parsed again as a JSON array. The method returns null when d is empty or when any
 * exception is caught and printed.
 */
package com.welvinia.magicpro.api.Responses;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetLoginInfoResponse {
    public int level;
    public int dataRoles;

    public static GetLoginInfoResponse createFromJSONResponse(JSONObject obj) {
        try {
            JSONArray responses = obj.getJSONArray("d");
            if (responses.length() > 0) {
                // CustRes holds a JSON array encoded as a string
                String custResString = responses.getJSONObject(0).getString("CustRes");
                JSONTokener tokener = new JSONTokener(custResString);
                JSONArray custResObj = new JSONArray(tokener);

                // Only the first element of the decoded array is read, and an empty array throws,
                // so the method returns null.
                JSONObject custRes = custResObj.getJSONObject(0);

                GetLoginInfoResponse response = new GetLoginInfoResponse();
                response.level = custRes.getInt("Level");
                response.dataRoles = custRes.getInt("DataRoles");

                return response;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
