/*
 * Callback pair for JSON calls: onSuccess receives the reply object, and onError receives the
 * exception and a connection that may be null.
 */
package com.welvinia.magicpro.api;

import org.json.JSONObject;

public abstract class WebServiceCallback {
    public abstract void onSuccess(WebServiceConnection request, JSONObject response);
    public abstract void onError(WebServiceConnection request, Exception ex);
}
