/*
 * Base for raw callbacks that holds only the shared error handler.
 */
package com.welvinia.magicpro.api;

public abstract class WebServiceRawCallback {
    public abstract void onError(WebServiceConnection request, Exception ex);
}
