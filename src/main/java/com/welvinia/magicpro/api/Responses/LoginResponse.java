/*
 * Interprets a login reply. It succeeds only when d[0].CustRes is exactly "success"; any other
 * string sets an invalid-credentials message, and a parse failure sets a generic error message.
 */
package com.welvinia.magicpro.api.Responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {
    public boolean isSuccess;
    public String errorMessage;

    public static LoginResponse createFromJSONResponse(JSONObject obj) {
        LoginResponse login = new LoginResponse();

        try {
            JSONArray responses = obj.getJSONArray("d");
            // When d is empty, isSuccess keeps its default of false and errorMessage stays null.
            if (responses.length() > 0) {
                String response = responses.getJSONObject(0).getString("CustRes");
                if (response.equals("success")) {
                    login.isSuccess = true;
                } else {
                    login.isSuccess = false;
                    login.errorMessage = "Invalid credentials";
                }
            }
        } catch (JSONException ex) {
            login.isSuccess = false;
            login.errorMessage = "An error has occurred";
        }

        return login;
    }
}
