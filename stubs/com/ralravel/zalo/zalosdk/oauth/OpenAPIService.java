/*
 * Stand-in for the Zalo sign-in SDK's OpenAPIService: shareFeed posts a feed for the signed-in
 * account and answers the posted feed with a new post id and a nonce.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAPIService {
    private static final String TAG = "OpenAPIService";
    private static final OpenAPIService instance = new OpenAPIService();
    private final Random random = new Random();

    public static OpenAPIService getInstance() {
        return instance;
    }

    public void shareFeed(Context context, FeedData feed, ZaloPluginCallback callback) {
        Log.d(TAG, "shareFeed " + feed.msg + " " + feed.link + " " + feed.linkTitle + " " + feed.linkSource
                + " " + Arrays.toString(feed.linkThumb));
        JSONObject refusal = ZaloSDK.refusal(context, TextUtils.isEmpty(feed.msg) && TextUtils.isEmpty(feed.link));
        if (refusal != null) {
            callback.onResult(false, refusal.optInt("error"), refusal.optString("message"), "");
            return;
        }
        // Nothing is posted anywhere. The answer is built here with a random post id, whereas the
        // Zalo SDK shares the feed through Zalo.
        Map<String, Object> post = new LinkedHashMap<String, Object>();
        post.put("id", String.valueOf(Math.abs(random.nextLong())));
        post.put("from", String.valueOf(ZaloSDK.signedIn(context)));
        post.put("msg", feed.msg);
        post.put("link", feed.link);
        post.put("linkTitle", feed.linkTitle);
        post.put("linkSource", feed.linkSource);
        post.put("linkThumb", feed.linkThumb == null ? new JSONArray() : new JSONArray(Arrays.asList(feed.linkThumb)));
        callback.onResult(true, 0, new JSONObject(post).toString(), UUID.randomUUID().toString());
    }
}
