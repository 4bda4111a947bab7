/*
 * Stand-in for the Facebook SDK's WebDialog (a Facebook web page in a dialog). Dismissed, it
 * reports the parameters it was opened with, less access_token; cancelled, a
 * FacebookOperationCanceledException.
 */
package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Bundle values;
    private final OnCompleteListener listener;
    private boolean reported;

    public WebDialog(Context context, String action, Bundle parameters, int theme, OnCompleteListener listener) {
        super(context, theme);
        this.values = new Bundle(parameters);
        this.values.remove("access_token");
        this.listener = listener;
        Log.d("WebDialog", "open " + action + " " + values);
    }

    @Override
    public void cancel() {
        if (!reported) {
            reported = true;
            listener.onComplete(null, new FacebookOperationCanceledException("dialog cancelled"));
        }
        super.cancel();
    }

    @Override
    public void dismiss() {
        if (!reported) {
            reported = true;
            listener.onComplete(values, null);
        }
        super.dismiss();
    }
}
