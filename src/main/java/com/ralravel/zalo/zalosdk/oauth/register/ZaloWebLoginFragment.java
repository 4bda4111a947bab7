package com.ralravel.zalo.zalosdk.oauth.register;

/**
 * The web login screen's contract with its host activity.
 */
public class ZaloWebLoginFragment {

    public interface ZaloWebLoginFragmentListener {
    }
}
