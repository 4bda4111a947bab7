/*
 * Stand-in for the Facebook SDK's LoginManager. A login starts the Facebook login screen for
 * result (an intent no app here handles); its answer comes back through the CallbackManager:
 * RESULT_OK makes a new current AccessToken (new token text, the app id, the permissions it had
 * plus those asked) and calls onSuccess, RESULT_CANCELED calls onCancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final String TAG = "LoginManager";
    public static final String LOGIN_SCREEN = "com.facebook.login.LOGIN_SCREEN";

    private static LoginManager instance;

    private DefaultAudience defaultAudience = DefaultAudience.EVERYONE;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private Collection<String> asked = new ArrayList<String>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(CallbackManager.LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                Log.d(TAG, "login screen answered " + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    AccessToken old = AccessToken.getCurrentAccessToken();
                    Set<String> permissions = new LinkedHashSet<String>();
                    if (old != null) {
                        permissions.addAll(old.getPermissions());
                    }
                    permissions.addAll(asked);
                    // Every asked permission is granted to a locally made token; the real SDK
                    // takes both from Facebook's answer.
                    AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                            FacebookSdk.getApplicationId(), permissions);
                    AccessToken.setCurrentAccessToken(token);
                    // This LoginResult is empty; the real one carries the new token and the
                    // granted and declined permissions.
                    callback.onSuccess(new LoginResult());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("login screen answered " + resultCode));
                }
            }
        });
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
        return this;
    }

    /**
     * Only sent as an extra here; the real SDK picks the Facebook app or web login by it.
     */
    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    /**
     * The real SDK throws a FacebookException for publish permissions here; this stub accepts any.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, true);
    }

    public void logOut() {
        Log.d(TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
        asked = new ArrayList<String>(permissions);
        Intent intent = new Intent(LOGIN_SCREEN)
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions))
                .putExtra("publish", publish)
                .putExtra("audience", defaultAudience.name())
                .putExtra("behavior", loginBehavior.name());
        Log.d(TAG, "login screen for " + permissions + (publish ? " (publish)" : "") + " " + defaultAudience
                + " " + loginBehavior);
        activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
    }
}
