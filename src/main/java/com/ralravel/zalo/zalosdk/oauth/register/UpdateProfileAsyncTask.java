/*
 * Sends a profile update for a newly registered account and reports the outcome. execute starts a
 * new thread, which builds a form POST from the Request, waits for the answer and posts the parsed
 * Response to the main looper, where the callback runs. Failures never reach the caller as
 * exceptions from the request. No answer gives code -1 with the localized no-internet message, and
 * a server answer without an error field also gives -1.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import org.json.JSONObject;

/**
 * Posts a new account's profile to the account server off the main thread and hands the answer
 * to the callback on the main thread.
 */
public class UpdateProfileAsyncTask {

    public static final String ACCOUNT_BASE_URL = "http://account.example";
    public static final String API_UPDATE_PROFILE = "/api/mobile/profile/update";

    /**
     * A plain holder the caller fills in. Each string field is sent as "" when null, except dob,
     * which is then left out; a null avatar is left out too.
     */
    public static class Request {
        public String token;
        public String phone;
        public long uid;
        public String displayName;
        /** 1 male, 2 female. */
        public int gender;
        /** Image bytes, or null when no avatar was picked. */
        public byte[] avatar;
        public String countryCode;
        /** yyyy-MM-dd, or null to leave it out. */
        public String dob;
    }

    public static class Response {
        /** 0 when the server kept the profile. */
        public int code;
        public String message;
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback callback;

    /** The request needs nothing from the context. */
    public UpdateProfileAsyncTask(Context context, Callback callback) {
        this.callback = callback;
    }

    public void execute(final Request request) {
        // Created on the calling thread but bound to the main looper, so the callback runs on the
        // main thread whichever thread calls execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread, and nothing here cancels it once started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Response response = post(request);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    private Response post(Request request) {
        HttpClientRequest httpRequest = new HttpClientRequest(HttpClientRequest.Type.POST,
                ACCOUNT_BASE_URL + API_UPDATE_PROFILE);
        httpRequest.addParams("token", request.token);
        // Numbers go out as decimal text: uid 12345 is sent as "12345" and gender 2 as "2".
        httpRequest.addParams("uid", String.valueOf(request.uid));
        httpRequest.addParams("phone", request.phone);
        httpRequest.addParams("name", request.displayName);
        httpRequest.addParams("gender", String.valueOf(request.gender));
        if (request.dob != null) {
            httpRequest.addParams("dob", request.dob);
        }
        httpRequest.addParams("country_code", request.countryCode);
        if (request.avatar != null) {
            // NO_WRAP keeps the Base64 text on one line; the form encoder then escapes its '+',
            // '/' and '=' characters.
            httpRequest.addParams("avatar", Base64.encodeToString(request.avatar, Base64.NO_WRAP));
        }

        Response response = new Response();
        JSONObject resp = httpRequest.getJSON();
        if (resp == null) {
            Log.v("update profile: no answer");
            // -1 marks a local failure, and the same code also comes back when the server's JSON
            // lacks an error field, so callers can't tell the two apart by code alone.
            response.code = -1;
            response.message = StringResource.getString("zalosdk_no_internet");
            return response;
        }
        Log.v("update profile response " + resp.toString());
        // optInt falls back to -1 when error is missing or not a number; optString gives "" for a
        // missing errorMsg.
        response.code = resp.optInt("error", -1);
        response.message = resp.optString("errorMsg");
        return response;
    }
}
