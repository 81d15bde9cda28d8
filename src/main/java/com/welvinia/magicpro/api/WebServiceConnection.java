/*
 * Runs one HTTP request per public call as a Request AsyncTask. The request is a POST when a body
 * is given and a GET otherwise. The kind of callback object decides what the background step
 * returns (a JSONObject, raw bytes or text) and which callback method runs when it is done. Any
 * failure is stored in error and reported through onError in place of a result.
 */
package com.welvinia.magicpro.api;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.welvinia.magicpro.R;
import com.welvinia.magicpro.common.SharedData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One HTTP request per call, run off the main thread; the callback is called on the main thread.
 * Cookies go through the default CookieHandler.
 */
public class WebServiceConnection {
    public void batchJsonPost(String url, JSONArray body, WebServiceCallback callback) {
        // The JSON array is sent as its compact string form with a JSON content type.
        new Request(url, "application/json", body.toString(), callback).execute();
    }

    public void get(String url, WebServiceCallback callback) {
        new Request(url, null, null, callback).execute();
    }

    public void getRaw(String url, WebServiceRawByteCallback callback) {
        new Request(url, null, null, callback).execute();
    }

    public void postRaw(String url, String formBody, WebServiceRawStringCallback callback) {
        // formBody must already be form-encoded, for example by Util.serializeParams; the reply
        // comes back as text.
        new Request(url, "application/x-www-form-urlencoded", formBody, callback).execute();
    }

    /**
     * A GET without a body, a POST with one. The reply goes to a WebServiceCallback parsed as a
     * JSONObject, to the raw callbacks as bytes or text; a failed connection, an HTTP status of
     * 400 or more or a reply that does not parse goes to onError.
     */
    private class Request extends AsyncTask<Void, Void, Object> {
        final String url;
        final String contentType;
        final String body;
        /**
         * Kept as Object because it may be any of the three callback kinds; both AsyncTask steps
         * branch on its type.
         */
        final Object callback;
        /**
         * Set by doInBackground; onPostExecute reports it in place of the result when it is not
         * null.
         */
        Exception error = null;

        Request(String url, String contentType, String body, Object callback) {
            this.url = url;
            this.contentType = contentType;
            this.body = body;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Needs SharedData's applicationContext to be set; if it is null, the exception is
                // caught below and reported through onError.
                Resources resources = SharedData.getSharedInstance().applicationContext.getResources();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setReadTimeout(resources.getInteger(R.integer.api_read_timeout));
                conn.setConnectTimeout(resources.getInteger(R.integer.api_connect_timeout));
                // A body makes this a POST; without one the connection keeps its default GET.
                if (body != null) {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", contentType);
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }

                // Sends the request if it has not gone yet and waits for the status.
                int responseCode = conn.getResponseCode();
                // A 404 or 500, for example, becomes an IOException and reaches onError; statuses
                // below 400 are read as replies.
                if (responseCode >= 400) {
                    throw new IOException("HTTP status " + responseCode);
                }

                InputStream in = conn.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8192-byte chunks until read returns -1, so the whole reply is in memory
                // before any parsing.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, count);
                }
                in.close();

                if (callback instanceof WebServiceRawByteCallback) {
                    return reply.toByteArray();
                }
                String text = reply.toString("UTF-8");
                // A reply that is not a JSON object makes new JSONObject throw, which also ends in
                // onError.
                return callback instanceof WebServiceCallback ? new JSONObject(text) : text;
            } catch (Exception e) {
                // Every failure of this step (connection, status, read or parse) ends here with a
                // null result.
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // WebServiceCallback is tested first; both raw kinds share the WebServiceRawCallback
            // onError and are split by type only for onSuccess.
            if (callback instanceof WebServiceCallback) {
                if (error == null) {
                    ((WebServiceCallback) callback).onSuccess(WebServiceConnection.this, (JSONObject) result);
                } else {
                    ((WebServiceCallback) callback).onError(WebServiceConnection.this, error);
                }
            } else if (error != null) {
                ((WebServiceRawCallback) callback).onError(WebServiceConnection.this, error);
            } else if (callback instanceof WebServiceRawByteCallback) {
                ((WebServiceRawByteCallback) callback).onSuccess(WebServiceConnection.this, (byte[]) result);
            } else {
                ((WebServiceRawStringCallback) callback).onSuccess(WebServiceConnection.this, (String) result);
            }
        }
    }
}
