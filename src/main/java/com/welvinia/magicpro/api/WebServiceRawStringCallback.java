/*
 * Raw callback variant whose success handler receives the reply as a String.
 */
package com.welvinia.magicpro.api;

public abstract class WebServiceRawStringCallback extends WebServiceRawCallback {
    public abstract void onSuccess(WebServiceConnection request, String response);
}
