/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the signed-in user. Only the login
 * stand-in makes one; setting the current token tells the started AccessTokenTrackers.
 */
package com.facebook;

import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final Set<String> permissions;

    public AccessToken(String token, String applicationId, Collection<String> permissions) {
        this.token = token;
        this.applicationId = applicationId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        Log.d(FacebookSdk.TAG, "current token " + (accessToken == null ? "cleared" : accessToken.permissions));
        AccessTokenTracker.currentAccessTokenChanged(old, accessToken);
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
