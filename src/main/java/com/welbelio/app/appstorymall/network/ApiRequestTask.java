/*
 * Sends one form-encoded POST per execution from an AsyncTask worker thread and delivers a Bundle
 * to the ResultCallback on the main thread. doInBackground builds the body from the first Bundle
 * argument and writes it. It keeps the body of an HTTP 200 reply under JSON_DATA, and
 * onPostExecute passes that Bundle on. The callback must be set before onPostExecute runs, because
 * that method calls it directly.
 */
package com.welbelio.app.appstorymall.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.callback.ResultCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the Bundle's values, form-encoded, to the app's server (the api_server_url setting) off the
 * main thread, and hands the answer to the callback on the main thread: "JSON_DATA" holds the
 * server's reply, and is absent when the request failed.
 */
public class ApiRequestTask extends AsyncTask<Bundle, Void, Bundle> {

    private final String serverUrl;
    private ResultCallback resultCallback;

    public ApiRequestTask(Context context) {
        serverUrl = context.getString(R.string.api_server_url);
    }

    // Read when the answer arrives, so it may be set after execute().
    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        // This Bundle is always returned, never null. It stays empty after an IOException or a
        // non-200 status, so callers tell failure apart by the absence of JSON_DATA.
        final Bundle result = new Bundle();
        HttpURLConnection conn = null;
        try {
            final StringBuilder form = new StringBuilder();
            for (String key : params[0].keySet()) {
                // Pairs are joined with '&' and each key and value is URL-encoded. For example
                // {q:"a b", n:2} becomes q=a+b&n=2, and a null value is sent as the text null
                // through String.valueOf.
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(params[0].get(key)), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, including other 2xx codes, leaves JSON_DATA unset.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final StringBuilder reply = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    // readLine drops line breaks, so a multi-line reply is joined into one string.
                    for (String line; (line = in.readLine()) != null; ) {
                        reply.append(line);
                    }
                }
                result.putString("JSON_DATA", reply.toString());
            }
        } catch (IOException e) {
            Log.w("ApiRequestTask", "request to " + serverUrl + " failed", e);
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, after the streams opened above are closed.
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        resultCallback.onResult(result);
    }
}
