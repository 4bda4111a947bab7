/*
 * Bridges native game code to the Zalo SDK. The static android* methods forward to a lazily
 * created singleton, and onCreate must run first because it installs the real activity, the login
 * listener and the SDK application wrapper. Every request except the authentication check is
 * posted to the activity's UI thread. SDK results reach native callbacks only after being posted
 * to the GL thread through Cocos2dxHelper.runOnGLThread, with empty strings replaced by "Error".
 * Login results arrive through LoginListener, which revalidates the session before reporting.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.ralravel.zalo.zalosdk.oauth.FeedData;
import com.ralravel.zalo.zalosdk.oauth.LoginVia;
import com.ralravel.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.ralravel.zalo.zalosdk.oauth.OauthResponse;
import com.ralravel.zalo.zalosdk.oauth.OpenAPIService;
import com.ralravel.zalo.zalosdk.oauth.ValidateOAuthCodeCallback;
import com.ralravel.zalo.zalosdk.oauth.ZaloOpenAPICallback;
import com.ralravel.zalo.zalosdk.oauth.ZaloPluginCallback;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.ralravel.zalo.zalosdk.payment.direct.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class ZaloWrapper {
    /**
     * Created on the first getInstance call and kept afterwards; every static entry point acts on
     * it.
     */
    private static ZaloWrapper m_instance;
    /**
     * Placeholder until onCreate stores the real activity; every request later uses it for
     * runOnUiThread and for the application context.
     */
    Activity mainActivity = new Activity();

    public static ZaloWrapper getInstance() {
        if (m_instance == null)
            m_instance = new ZaloWrapper();
        return m_instance;
    }

    /**
     * Passes the activity result unchanged to the SDK singleton.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ZaloSDK.Instance.onActivityResult(activity, requestCode, resultCode, data);
    }

    //Native function
    public static native void nativeOnLoginCompleteCallback(long uid, int errorCode, String oauthCode);

    public static native void nativeOnLoginErrorCallback(int eCode, String errorMessage);

    /**
     * Receives "Error" in place of an empty or null OAuth code; the validated flag and the error
     * code pass through as the SDK gave them.
     */
    public static native void nativeOnValidated(boolean validated, int errorCode, long uid, String oauthCode);

    public static native void nativeOnGetProfileCallback(boolean success, String result);

    public static native void nativeGetFriendListUsedAppCallback(boolean success, String result);

    /**
     * Called from shareFeed with the SDK's data string as message and its nonce as data.
     */
    public static native void nativeZaloShareFeedCallback(boolean success, int errorCode, String message, String data);

    public static native void nativeInviteFriendUseAppCallback(boolean success, String result);

    static final String TAG = "devlog2";

    /**
     * Hashes each signing certificate with "SHA" (SHA-1 in Java), Base64-encodes the digest and
     * trims the trailing newline that the DEFAULT flag adds; the first non-empty result is
     * returned. If the package lookup or the digest algorithm fails, the method returns "".
     */
    static String getApplicationHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if (hashKey.trim().length() > 0) {
                    return hashKey;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }
        return "";
    }

    /**
     * Returns the SDK's immediate answer; the same call also starts a validation whose result
     * reaches native code through nativeOnValidated.
     */
    public static boolean androidIsZaloAuthenticated() {
        return getInstance().isAuthenticate();
    }

    public static void androidLoginZalo() {
        getInstance().login();
    }

    public static void androidLogoutZalo() {
        getInstance().logout();
    }

    public static void androidGetZaloProfile() {
        getInstance().getProfile();
    }

    /**
     * index and num go to the SDK unchanged as its index and count arguments.
     */
    public static void androidGetFriendListUsedApp(int index, int num) {
        getInstance().getFriendListUsedApp(index, num);
    }

    public static void androidShareFeedZalo(String msg, String link, String linkTitle, String linkSource, String[] linkThumb) {
        getInstance().shareFeed(msg, link, linkTitle, linkSource, linkThumb);
    }

    public static void androidInviteFriendUseApp(String[] listFriendID, String message) {
        getInstance().inviteFriendUseApp(listFriendID, message);
    }

    /**
     * mainActivity is assigned before LoginListener is built so the listener holds the real
     * activity and not the placeholder. The hash key is computed only for the debug log.
     */
    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate:");
        mainActivity = activity;
        listener = new LoginListener(mainActivity);
        ZaloSDKApplication.wrap(mainActivity.getApplication());

        Log.d(TAG, "App hashkey = " + getApplicationHashKey(mainActivity.getApplicationContext()));
    }

    /**
     * Starts authentication through the Zalo app or the web on the UI thread; the outcome arrives
     * in listener, not here.
     */
    private void login() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZaloSDK.Instance.authenticate(mainActivity, LoginVia.APP_OR_WEB, listener);
            }
        });
    }

    /**
     * Clears the SDK session; no native callback follows.
     */
    private void logout() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZaloSDK.Instance.unauthenticate();
            }
        });
    }

    /**
     * The boolean comes back from the SDK directly, while the callback posts nativeOnValidated to
     * the GL thread whenever the SDK invokes it. getProfile calls this as well, so fetching a
     * profile also produces a nativeOnValidated callback.
     */
    private boolean isAuthenticate() {
        return ZaloSDK.Instance.isAuthenticate(new ValidateOAuthCodeCallback() {
            @Override
            public void onValidateComplete(boolean validated, final int errorCode, final long uId, final String oauthCode) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Authenticated validated = " + validated
                                + " Error code = " + errorCode
                                + " Userid = " + uId
                                + " OauthCode = " + oauthCode);
                        if (oauthCode != null && !oauthCode.isEmpty()) {
                            nativeOnValidated(validated, errorCode, uId, oauthCode);
                        } else {
                            nativeOnValidated(validated, errorCode, uId, "Error");
                        }

                    }
                });

            }
        });
    }

    /**
     * Runs only when isAuthenticate returns true; otherwise it just logs, and native code gets no
     * profile callback.
     */
    private void getProfile() {
        if (isAuthenticate()) {
            Log.d(TAG, "CallZaloGetProfile");
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Profile fields requested from the SDK; native code receives the SDK's JSON
                    // result as text.
                    String[] selectedFields = new String[]{"id", "birthday", "gender", "picture", "name"};
                    ZaloSDK.Instance.getProfile(mainActivity.getApplicationContext(),
                            new ZaloOpenAPICallback() {
                                @Override
                                public void onResult(final JSONObject result) {
                                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isSucess = true;
                                            // Only an empty text is reported as a failure; every
                                            // other result string, whatever it contains, goes to
                                            // native code with success true.
                                            String profile = result.toString();
                                            if (profile == null || profile.isEmpty()) {
                                                isSucess = false;
                                                profile = "Error";
                                            }
                                            Log.d(TAG, "GetProfileResult " + profile);
                                            nativeOnGetProfileCallback(isSucess, profile);
                                        }
                                    });

                                }
                            }, selectedFields);
                }
            });
        } else {
            Log.d(TAG, "CallZaloGetProfile fail");
        }
    }

    /**
     * Unlike getProfile, no authentication check comes before the request. index and count are
     * captured by the runnable, so they must stay effectively final.
     */
    private void getFriendListUsedApp(int index, int count) {
        Log.d(TAG, "getFriendListUsedApp index = " + index + " count = " + count);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fields requested for each friend in the result.
                final String[] selectedFields = new String[]{"id", "name", "gender", "picture"};
                ZaloSDK.Instance.getFriendListUsedApp(mainActivity.getApplicationContext(), index, count,
                        new ZaloOpenAPICallback() {
                            @Override
                            public void onResult(final JSONObject result) {
                                Cocos2dxHelper.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean isSucess = true;
                                        String data = result.toString();
                                        Log.d(TAG, "Result = " + data);
                                        if (data == null || data.isEmpty()) {
                                            isSucess = false;
                                            data = "Error";
                                        }
                                        nativeGetFriendListUsedAppCallback(isSucess, data);

                                    }
                                });
                            }
                        }, selectedFields);
            }
        });
    }

    /**
     * The feed is filled on the calling thread, and only the SDK call is posted to the UI thread.
     */
    public void shareFeed(String _msg, String _link, String _linkTitle, String _linkSource, String[] _linkThumb) {
        FeedData feed = new FeedData();
        feed.setMsg(_msg);
        feed.setLink(_link);
        feed.setLinkTitle(_linkTitle);
        feed.setLinkSource(_linkSource);
        feed.setLinkThumb(_linkThumb);
        Log.d(TAG, "ShareFeedZalo msg = " + _msg);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other requests, sharing goes through OpenAPIService, whose callback
                // supplies a success flag, an error code, data and a nonce instead of JSON.
                OpenAPIService.getInstance().shareFeed(mainActivity.getApplicationContext(), feed, new ZaloPluginCallback() {
                    @Override
                    public void onResult(boolean success, int errorCode, String data, String nonce) {
                        Log.d(TAG, "OnShareFeedZalo success = " + success);
                        // Null or empty data and nonce are replaced with "Error" so native code
                        // never receives null; the result is handed back on the GL thread.
                        final String finalData = data == null || data.isEmpty() ? "Error" : data;
                        final String finalNonce = nonce == null || nonce.isEmpty() ? "Error" : nonce;
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                nativeZaloShareFeedCallback(success, errorCode, finalData, finalNonce);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * listFriendID and message go to the SDK unchanged; the result JSON text is reported with
     * success true unless it is empty.
     */
    public void inviteFriendUseApp(String[] listFriendID, String message) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ZaloSDK.Instance.inviteFriendUseApp(mainActivity.getApplicationContext(), listFriendID, message, new ZaloOpenAPICallback() {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                boolean isSucess = true;
                                String data = jsonObject.toString();
                                if (data == null || data.isEmpty()) {
                                    isSucess = false;
                                    data = "Error";
                                }
                                Log.d(TAG, "inviteFriendUseApp callback msg = " + data);
                                nativeInviteFriendUseAppCallback(isSucess, data);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Created in onCreate and passed to the authenticate call made by login.
     */
    LoginListener listener;

    /**
     * Receives the SDK's OAuth and account-protection callbacks; ctx is the activity used for
     * alert dialogs.
     */
    private class LoginListener extends OAuthCompleteListener {
        private Activity ctx;

        public LoginListener(Activity mainActivity) {
            ctx = mainActivity;
        }

        /**
         * Only dismisses the dialog; native code is not told.
         */
        @Override
        public void onSkipProtectAcc(Dialog dialog) {
            dialog.dismiss();
            Log.d(TAG, "onSkipProtectAcc");
        }

        /**
         * On errorCode 0, it starts a validation whose callback ignores the result and then
         * dismisses the dialog; the alert with message is shown for every error code, zero
         * included.
         */
        @Override
        public void onProtectAccComplete(int errorCode, String message, Dialog dialog) {

            Log.d(TAG, "onProtectAccComplete");
            if (errorCode == 0) {
                // The errorCode parameter of this callback shadows the outer one.
                ZaloSDK.Instance.isAuthenticate(new ValidateOAuthCodeCallback() {

                    @Override
                    public void onValidateComplete(boolean validated, int errorCode,
                                                   long uid, String oauthCode) {
                    }
                });
                dialog.dismiss();
            }
            Utils.showAlertDialog(ctx, message, null);
        }

        /**
         * The base handling runs first; the message is then normalised and copied into a final
         * variable so the GL-thread runnable can capture it.
         */
        @Override
        public void onAuthenError(final int eCode, String message) {
            Log.d(TAG, "onAuthenError");
            super.onAuthenError(eCode, message);

            message = message == null || message.isEmpty() ? "Error" : message;
            final String finalMessage = message;
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    nativeOnLoginErrorCallback(eCode, finalMessage);
                }
            });

        }

        OauthResponse m_cachedResponse;

        @Override
        public void onGetOAuthComplete(OauthResponse response) {
            super.onGetOAuthComplete(response);
            // The response is cached because a successful validation reports the uid, code and
            // error from this response, not its own arguments.
            m_cachedResponse = response;
            Log.d(TAG, "onGetOAuthComplete");
            // The login counts as complete only after this validation reports validated as true.
            ZaloSDK.Instance.isAuthenticate(new ValidateOAuthCodeCallback() {
                @Override
                public void onValidateComplete(boolean validated, int errorCode, long uid, String oauthCode) {
                    Log.d(TAG, "Authenticated validated = " + validated
                            + " Error code = " + errorCode
                            + " Userid = " + uid
                            + " OauthCode = " + oauthCode);
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // A validation that fails reaches native code as a login error with
                            // the validation's error code and the message "Error".
                            if (validated) {
                                // These fields are read when the GL runnable runs, so a newer
                                // response cached in between would be the one reported.
                                nativeOnLoginCompleteCallback(m_cachedResponse.getuId(),
                                        m_cachedResponse.getErrorCode(),
                                        m_cachedResponse.getOauthCode());
                            } else {
                                Log.d(TAG, "Something went wrong");
                                nativeOnLoginErrorCallback(errorCode, "Error");
                            }
                        }
                    });

                }
            });
        }

    }


}
