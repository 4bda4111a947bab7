/*
 * Shared base for the web login and registration screens. On attach it takes the host activity as
 * the completion listener; a host that doesn't implement the listener is logged, not rejected. The
 * listener is dropped on detach, so onLoginCompleted reaches the host only while the fragment is
 * attached. Subclasses get helpers for the activity title, the action bar's up arrow, one reused
 * blocking progress dialog, an OK-only message dialog and hiding the keyboard on touch. Helpers
 * that call getActivity() need the fragment to be attached.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;

/**
 * Base of the web login screens: takes the listener from the host activity and offers the title,
 * loading and message helpers the screens share.
 */
public class ZaloWebLoginBaseFragment extends Fragment {

    public interface ZaloWebLoginBaseFragmentListener {
        void onLoginCompleted(int errorCode, long uid, String oauthCode, int zprotect, String displayName, boolean isRegister);
    }

    /**
     * Null before attach, after detach, or when the host isn't a listener; onLoginCompleted checks
     * it before calling.
     */
    protected ZaloWebLoginBaseFragmentListener listener;
    /**
     * Created by the first showLoading and reused by every later call.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is the only check. A host that isn't a listener leaves listener null, so
            // its login results are dropped apart from the log line.
            listener = (ZaloWebLoginBaseFragmentListener) context;
        } catch (ClassCastException e) {
            Log.e(context.getClass().getSimpleName() + " must implement "
                    + ZaloWebLoginBaseFragmentListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps a result that arrives after detach from reaching the old
        // activity.
        listener = null;
    }

    protected void setTitle(String title) {
        getActivity().setTitle(title);
    }

    protected void hideBackButton() {
        ActionBar actionBar = getActivity().getActionBar();
        // The framework action bar is null for a host that has none, and then nothing changes.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    protected void showLoading() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the back key can't dismiss it; only hideLoading does.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    protected void hideLoading() {
        // Does nothing when showLoading never ran or the dialog is already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showMessageDialog(String title, String message) {
        // The null click listener means OK only dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void onLoginCompleted(int errorCode, long uid, String oauthCode, int zprotect, String displayName, boolean isRegister) {
        if (listener != null) {
            listener.onLoginCompleted(errorCode, uid, oauthCode, zprotect, displayName, isRegister);
        }
    }

    /**
     * A touch on the view named idName (looked up inside root) hides the soft keyboard.
     */
    protected void setTouchHide(View root, String idName) {
        // The id is looked up by resource name at run time, so idName must name a view id inside
        // root's layout.
        View target = root.findViewById(Utils.getResourceId(getContext(), idName, "id"));
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so the view still handles it after
                // the keyboard is hidden.
                return false;
            }
        });
    }
}
