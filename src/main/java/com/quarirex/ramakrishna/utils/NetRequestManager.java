/*
 * Sends one Volley string request built through Builder: get or post hands the method, end point,
 * params and headers to a StringRequest and routes its answer or error to the OnResponse callback.
 * All instances share one lazily created queue backed by a disk cache in the app's cache
 * directory, so App.getContext must already be set when the first request goes out.
 */
package com.quarirex.ramakrishna.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.quarirex.ramakrishna.App;

import java.io.File;
import java.util.Map;

/**
 * One string request on Volley. The system property "server.url", when set, takes the place of
 * the server address in the end point.
 */
public class NetRequestManager {

    /**
     * An end point that does not contain this prefix is sent unchanged even when server.url is
     * set.
     */
    private static final String SERVER = "https://audio.cdn.example";
    /**
     * Shared by every instance; created on the first send and never replaced.
     */
    private static RequestQueue queue;

    private final String endPoint;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final OnResponse onResponse;

    /**
     * The maps are kept by reference, so changes made to them after build show in later sends.
     */
    private NetRequestManager(Builder builder) {
        endPoint = builder.endPoint;
        params = builder.params;
        headers = builder.headers;
        onResponse = builder.onResponse;
    }

    public void get() {
        send(Request.Method.GET);
    }

    public void post() {
        send(Request.Method.POST);
    }

    private void send(int method) {
        String server = System.getProperty("server.url");
        // Example: with server.url set to a local address, SERVER followed by a path becomes that
        // address followed by the same path; an unset property or a null end point leaves the url
        // as given.
        String url = server == null || endPoint == null ? endPoint : endPoint.replace(SERVER, server);
        // Volley delivers both callbacks on the main thread, so tests must run the main looper to
        // see them.
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onResponse.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onResponse.onError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley reads these only to build a request body, so for get() they are not sent.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers : super.getHeaders();
            }
        };
        getQueue().add(request);
    }

    /**
     * Synchronized so two first sends from different threads cannot build two queues.
     */
    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            File cache = new File(App.getContext().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cache), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    public interface OnResponse {
        void onSuccess(String response);

        void onError(VolleyError error);
    }

    public static class Builder {
        private String endPoint;
        private Map<String, String> params;
        private Map<String, String> headers;
        private OnResponse onResponse;

        public Builder setEndPoint(String endPoint) {
            this.endPoint = endPoint;
            return this;
        }

        public Builder setParam(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setHeader(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setOnResponse(OnResponse onResponse) {
            this.onResponse = onResponse;
            return this;
        }

        public NetRequestManager build() {
            return new NetRequestManager(this);
        }
    }
}
