/*
 * Stand-in for the Facebook SDK's AppInviteDialog: there is no invite screen here; show reports
 * the invite as sent, on the main looper, with the app link in its data.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final class Result {
        private final Bundle data;

        Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    private FacebookCallback<Result> callback;

    public AppInviteDialog(Activity activity) {
    }

    /**
     * Always true here, while the real check depends on what the device can show.
     */
    public static boolean canShow() {
        return true;
    }

    /**
     * The callback manager is ignored; show answers directly rather than through an activity
     * result.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(AppInviteContent content) {
        Log.i("AppInviteDialog", "invite " + content.getApplinkUrl() + " preview " + content.getPreviewImageUrl());
        final Bundle data = new Bundle();
        data.putBoolean("didComplete", true);
        data.putString("applink_url", content.getApplinkUrl());
        final FacebookCallback<Result> callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new Result(data));
                }
            }
        });
    }
}
