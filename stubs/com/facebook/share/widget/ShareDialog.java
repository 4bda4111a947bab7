/*
 * Stand-in for the Facebook SDK's ShareDialog: the shared link is only logged here.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public enum Mode {
        AUTOMATIC
    }

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareLinkContent content, Mode mode) {
        Log.i("ShareDialog", "share " + content.getContentUrl() + " mode " + mode);
    }
}
