/*
 * Raw callback variant whose success handler receives the reply bytes.
 */
package com.welvinia.magicpro.api;

public abstract class WebServiceRawByteCallback extends WebServiceRawCallback {
    public abstract void onSuccess(WebServiceConnection request, byte[] response);
}
