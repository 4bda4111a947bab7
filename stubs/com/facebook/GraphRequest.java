/*
 * Stand-in for the Facebook SDK's GraphRequest: executeAsync answers later on the main looper.
 * A request whose token is not (or no longer) the current one gets error 190; any other gets a
 * JSON object made from the request: a new id for a POST, the path and the parameters it was sent.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private static final String TAG = "GraphRequest";
    private static final Random ids = new Random();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /**
     * The game posts no graph object (it passes null); one given is not sent.
     */
    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject,
            Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.POST, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Log.d(TAG, httpMethod + " " + graphPath + " " + sentParameters());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                Log.d(TAG, graphPath + " -> " + (response.getError() == null
                        ? response.getJSONObject() : "error " + response.getError().getErrorCode()));
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            return new GraphResponse(null, new FacebookRequestError(190, "Error validating access token"));
        }
        try {
            JSONObject json = new JSONObject();
            if (httpMethod == HttpMethod.POST) {
                json.put("id", Long.toString(ids.nextLong() & Long.MAX_VALUE));
            }
            json.put("path", graphPath);
            json.put("parameters", sentParameters());
            return new GraphResponse(json, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, e.getMessage()));
        }
    }

    /** The parameters as JSON text values; bytes (a photo) show as their count. */
    private JSONObject sentParameters() {
        JSONObject sent = new JSONObject();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            try {
                sent.put(key, value instanceof byte[] ? ((byte[]) value).length + " bytes" : String.valueOf(value));
            } catch (JSONException e) {
                Log.w(TAG, "parameter " + key, e);
            }
        }
        return sent;
    }
}
