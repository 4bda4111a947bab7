/*
 * Connects the Facebook SDK to the game's native layer through static methods that share one
 * activity, callback manager, token tracker and app-events logger. onCreate must run first: it
 * initializes the SDK, registers loginCallback on the callback manager and inspects the launch
 * intent for app links. The activity must forward onActivityResult so that login and invite
 * results reach their callbacks. start reports the initial session through nativeInit and installs
 * a token tracker; later logins, cancels, errors, token changes and close report through
 * nativeUpdateState, each posted to the GL thread. Graph requests and web dialogs answer through
 * nativeCallback and nativeCompleteAppRequest, tagged with the caller's reqCode.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.internal.WebDialog;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;

public class Facebook {

	public static final int DEBUG = 0;
	/**
	 * State codes for nativeInit and nativeUpdateState; this class only ever sends CREATED,
	 * OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED and CLOSED.
	 */
	public static final int STATE_INVALID = 0;
	public static final int STATE_CREATED = 1;
	public static final int STATE_CREATED_TOKEN_LOADED= 2;
	public static final int STATE_OPENING = 3;
	public static final int STATE_OPENED = 4;
	public static final int STATE_OPENED_TOKEN_UPDATED = 5;
	public static final int STATE_CLOSED_LOGIN_FAILED = 6;
	public static final int STATE_CLOSED = 7;
	/**
	 * Result codes passed to AppActivity.do_call_c, with an empty list, once a photo upload
	 * finishes or fails.
	 */
	public static final int SNS_SHARE_SECCESS = 10;
	public static final int SNS_SHARE_FAIL = 11;
	public static final int FACEBOOK_TAG_FRIEND_SUCCESS = 24;

    public static final String TAG = "fbdebug";
    /**
     * Key in the MyPrefsFile preferences; checkInstallFrom sets it to true so that the
     * install-source check happens once.
     */
    public static final String CHECK_INSTALL_SOURCE = "installSource";
    /**
     * Link given to AppInviteContent in showAppInvite; AppLinkImageUrl below is its preview image
     * URL.
     */
    public static final String AppLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
    public static final String AppLinkImageUrl = "";

    /**
     * Set by onCreate and read by almost every method below, so none of them may run before
     * onCreate.
     */
    static Activity activity;
	/**
	 * Created in onCreate; onActivityResult feeds it, and it dispatches to loginCallback and to
	 * any app-invite callback registered in showAppInvite.
	 */
	static CallbackManager callbackManager;
	static AccessTokenTracker accessTokenTracker;
    static AppEventsLogger logger;

	/**
	 * Reads the current token on the calling thread and reports it on the GL thread. A token
	 * holding {"public_profile","email"} sends OPENED_TOKEN_UPDATED with a two-element array; no
	 * token sends CREATED with an empty array.
	 */
	static void updateStatus() {
	    AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
    		Cocos2dxHelper.runOnGLThread(new Runnable() {
        		@Override
        		public void run() {
					final Set<String> permissions = accessToken.getPermissions();
					Log.i("Facebook", "permission: " + permissions);
        			Facebook.nativeUpdateState(STATE_OPENED_TOKEN_UPDATED, permissions.toArray(new String[permissions.size()]));
        		}
    		});
		} else {
			Cocos2dxHelper.runOnGLThread(new Runnable() {
        		@Override
        		public void run() {
					Facebook.nativeUpdateState(STATE_CREATED, new String[]{});
				}
			});
		}
	}

	/**
	 * Order matters: the SDK is initialized before the callback manager, the event logger and the
	 * login callback are set up, and the intent checks run last, once the activity is stored.
	 */
	public static void onCreate(Activity activity) {
		Facebook.activity = activity;
        FacebookSdk.sdkInitialize(Facebook.activity.getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

        AppEventsLogger.activateApp(Facebook.activity);
        logger = AppEventsLogger.newLogger(Facebook.activity);

		// Registered once here; login, open, reopen, requestReadPermissions and
		// requestPublishPermissions all report back through this callback.
		LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

        checkInstallFrom(Facebook.activity.getIntent());
		checkDeepLinking(Facebook.activity.getIntent());
	}

	/**
	 * Must be called from the activity's onActivityResult; without it the callback manager never
	 * sees login or invite results.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Pairs with onPause so that app-event session tracking follows the activity's foreground
     * time.
     */
    public static void onResume(){
        AppEventsLogger.activateApp(activity);
    }

    public static void onPause(){
        AppEventsLogger.deactivateApp(activity);
    }


	/**
	 * Stops the tracker that start creates; the null check covers the case where start was never
	 * called.
	 */
	public void onDestroy() {
		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}
	}

	/**
	 * Returns the raw token string, or an empty string when nobody is logged in.
	 */
	public static String getAccessToken(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null){
            Log.d(TAG, "getAccessToken: token available");
            return accessToken.getToken();
        }
	    return "";
    }

	/**
	 * Any current token counts as an open session; this method does not look at the token's
	 * expiry.
	 */
	static boolean isSessionOpened() {
	    AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null){
            return true;
        }
	    return false;
	}

	/**
	 * The audience and behavior are set on the LoginManager singleton, so they still apply to
	 * later requestReadPermissions and requestPublishPermissions calls.
	 */
	static void login(String[] readPermissions, DefaultAudience defaultAudience, LoginBehavior loginBehavior)
	{
		LoginManager.getInstance().setDefaultAudience(defaultAudience);
		LoginManager.getInstance().setLoginBehavior(loginBehavior);

		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(readPermissions));
	}

	static void logout() {
        LoginManager.getInstance().logOut();
	}

    private static native void nativeInit(int state, String appId, String[] permissions);
    private static native void nativeUpdateState(int state, String[] permissions);
    private static native void nativeCallback(long reqCode, int errorCode, String errorMessage, String responseObject);
    private static native void nativeCompleteAppRequest(long reqCode, int errorCode, String errorMessage, String requestObject);

	/**
	 * onSuccess and the cancel-with-token branch both report STATE_OPENED_TOKEN_UPDATED. A cancel
	 * without a token and onError report STATE_CLOSED_LOGIN_FAILED.
	 */
	static FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult result) {
		    Log.i("Facebook", "Login success");
            updateStatus();
		}

        @Override
        public void onCancel() {
            Log.i("Facebook", "Login cancel");

            // A cancel while an older token still exists leaves the user logged in, so the open
            // state and that token's permissions are reported again.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null){
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Set<String> permissions = accessToken.getPermissions();
                        Log.d(TAG, "permission: " + permissions);
                        Facebook.nativeUpdateState(STATE_OPENED_TOKEN_UPDATED, permissions.toArray(new String[permissions.size()]));
                    }
                });
            } else {
                Log.d(TAG, "onCancel Login: ");
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Facebook.nativeUpdateState(STATE_CLOSED_LOGIN_FAILED, new String[]{});
                    }
                });
            }
        }

		@Override
		public void onError(FacebookException error) {
			Log.i("Facebook", "Login error");
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Facebook.nativeUpdateState(STATE_CLOSED_LOGIN_FAILED, new String[]{});
				}
			});
		}
	};

	@SuppressLint("Assert")
	public static void start() {
		started = true;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

        String appId = FacebookSdk.getApplicationId();
        Log.i("Facebook", "Starting with appid = " + FacebookSdk.getApplicationId());
		if (accessToken != null) {
            final Set<String> permissions = accessToken.getPermissions();
            // Sized to the permission count so that toArray fills this array in place.
            String[] perms = new String[permissions.size()];
            Log.i("Facebook", "permission: " + permissions.toString());
            Facebook.nativeInit(STATE_OPENED_TOKEN_UPDATED, appId, permissions.toArray(perms));
        }
        else {
            Facebook.nativeInit(STATE_CREATED, appId, new String[]{});
        }

		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				if (currentAccessToken != null)
					updateStatus();
			}
		};
	}
    private static boolean started = false;

	/**
	 * Posts a login with the everyone audience and native-with-fallback behavior to the UI thread;
	 * the result arrives through loginCallback.
	 */
	public static void open(boolean publish, final String[] permissions, int audience, final int loginBehavior) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                login(permissions, DefaultAudience.EVERYONE, LoginBehavior.NATIVE_WITH_FALLBACK);
			}
		});
	}

	/**
	 * Same as open, except that the behavior is WEB_ONLY, so the login always goes through the web
	 * flow.
	 */
	public static void reopen(boolean publish, final String[] permissions, int audience, final int loginBehavior) {
        Log.d(TAG, "reopen");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				login(permissions, DefaultAudience.EVERYONE, LoginBehavior.WEB_ONLY);
			}
		});
	}

	/**
	 * Logs out on the UI thread, then sends STATE_CLOSED on the GL thread.
	 */
	public static void close() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logout();
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeUpdateState(STATE_CLOSED, new String[]{});
                    }
                });
            }
		});
	}

	/**
	 * method 0 maps to GET, 1 to POST and 2 to DELETE; any other value stays GET. With no current
	 * token nothing is sent and nativeCallback is never called for this reqCode.
	 */
	public static void request(final long reqCode, String apiUrl, Bundle params, int method) {
		HttpMethod httpMethod = HttpMethod.GET;
		switch(method) {
		case 0: httpMethod = HttpMethod.GET; break;
		case 1: httpMethod = HttpMethod.POST; break;
		case 2: httpMethod = HttpMethod.DELETE; break;
		}
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			GraphRequest request = new GraphRequest(accessToken, apiUrl, params, httpMethod,
				new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// A response without an error gives errorCode 0 and an empty message; a
					// missing JSON body gives an empty responseText, so native code never receives
					// null strings.
					final int errorCode = response.getError() == null ? 0 : response.getError().getErrorCode();
					final String message = response.getError() == null ? "" : response.getError().getErrorMessage();
					final String responseText = response.getJSONObject() == null ? "" : response.getJSONObject().toString();
					// The values are computed on the SDK's callback thread and then handed to
					// native code on the GL thread.
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Facebook.nativeCallback(reqCode, errorCode, message, responseText);
						}
					});
				}
			});
			request.setParameters(params);
			request.executeAsync();
		}
	}

	/**
	 * Puts app_id and access_token into the caller's own bundle, then builds and shows the web
	 * dialog on the UI thread. With no current token nothing is shown and no completion is ever
	 * reported.
	 */
	public static void show(final long reqCode, final String action, final Bundle params) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			final WebDialog.OnCompleteListener listener = new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					final String json = FBHelper.toJsonString(values);
					final int errorCode;
					// errorCode is 1 for any error, including cancellation; the message tells a
					// cancellation apart and is empty on success.
					String message = "";
					if (error != null) {
						errorCode = 1;
						message = "Something wrong !!! - Enable DEBUG in WebDialog for detail";
						if (error instanceof FacebookOperationCanceledException) {
							message = "Request cancelled";
						}
					} else {
						errorCode = 0;
					}
					final String errorMessage = message;
					Cocos2dxHelper.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// Looper.prepare throws if the thread already has a looper, so it runs
							// only when this GL thread has none.
							if (Looper.myLooper() == null) {
								Looper.prepare();
							}
							Facebook.nativeCompleteAppRequest(reqCode, errorCode, errorMessage, json);
						}
					});
				}
			};
			params.putString("app_id", accessToken.getApplicationId());
			params.putString("access_token", accessToken.getToken());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebDialog dialog = new WebDialog(activity, action, params,
							android.R.style.Theme_Translucent_NoTitleBar, listener);
					// The no-title feature is requested before show, because Android rejects
					// window features once the content has been added.
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.show();
				}
			});
		}
	}

	/**
	 * fl and message are unused. Any exception from the upload is logged here and reported as
	 * SNS_SHARE_FAIL rather than thrown to the caller.
	 */
	public static void ShareFacebook(final String[] fl, final String imagePath, final String caption, String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// This call only queues the upload; success or failure is reported later from
					// the request callback in uploadLocalImage.
					uploadLocalImage(fl, caption, imagePath);
				} catch (Exception e) {
					Log.d("APPACT", "failed ShareFacebook [" + e.getMessage() + "]");
					((AppActivity) activity).do_call_c(SNS_SHARE_FAIL, new ArrayList<String>());
				}
			}
		});
	}

	/**
	 * Decodes the image file into a bitmap, re-encodes it as JPEG and posts the bytes with the
	 * caption to me/photos. The callback sends SNS_SHARE_SECCESS or SNS_SHARE_FAIL through
	 * AppActivity. With no current token nothing is sent and no share code is reported.
	 */
	public static void uploadLocalImage(String[] fl, String caption, String picturePath) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken !=null) {

            File file = new File(picturePath);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            Bitmap oldBitmap = BitmapFactory.decodeStream(fis);
            // The stream can be closed straight after decoding because the whole bitmap is now in
            // memory.
            try {
                if (fis != null) fis.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream(); //byte stream
            // Quality 100 is the JPEG maximum, so the uploaded bytes can be larger than the file
            // on disk.
            oldBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream); //convert bitmap to byte
            byte[] byte_arr = stream.toByteArray();

            // The graph object is null; the picture and caption travel as request parameters,
            // added below.
            GraphRequest request = GraphRequest.newPostRequest(
                    AccessToken.getCurrentAccessToken(),
                    "me/photos",
                    null,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error =response.getError();
                            if(error == null) {
                                ((AppActivity) activity).do_call_c(SNS_SHARE_SECCESS, new ArrayList<String>());

                                Log.d(TAG,"GraphResponse image: " + response.getJSONObject().toString());
                                try {
                                    response.getJSONObject().getString("id");
                                }catch (JSONException e){
                                    Log.d(TAG, "image id: " + e.toString());
                                }
                            }
                            else {
                                Log.d(TAG,"GraphResponse error: "+error.getErrorMessage());
                                ((AppActivity)activity).do_call_c(SNS_SHARE_FAIL, new ArrayList<String>());
                            }
                        }
                    }
            );
            // The request's own parameter bundle is fetched, extended and set back, so that
            // anything the request already holds is kept.
            Bundle bundle = request.getParameters();
            bundle.putByteArray("picture", byte_arr);
            bundle.putString("caption", caption.toString());
            request.setParameters(bundle);
            request.executeAsync();
        }
    }

	public static void logoutFishingTargetFacebook() {
	}

    /**
     * Uses whatever audience and behavior the last login set on LoginManager; the result goes to
     * loginCallback.
     */
    public static void requestReadPermissions(String[] permissions){
	    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(permissions));
    }

    public static void requestPublishPermissions(String[] permissions){
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(permissions));
    }

    /**
     * Does nothing when the invite dialog cannot be shown. A new callback is registered on the
     * shared callback manager at each call, and invite results are only logged, never sent to
     * native code.
     */
    public static void showAppInvite(){
        AppInviteDialog appInviteDialog = new AppInviteDialog(activity);
        if (AppInviteDialog.canShow()){

            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(AppLinkUrl)
                    .setPreviewImageUrl(AppLinkImageUrl)
                    .build();

            appInviteDialog.registerCallback(callbackManager,
                    new FacebookCallback<AppInviteDialog.Result>() {
                        @Override
                        public void onSuccess(AppInviteDialog.Result result) {
                            Log.i("Facebook", "AppInvite: " + result.getData().toString());
                        }

                        @Override
                        public void onCancel() {
                            Log.i("Facebook", "AppInvite: cancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.i("Facebook", "AppInvite: cancel" + e.toString());
                        }
                    }
            );

            appInviteDialog.show(content);
        }
    }

    /**
     * Runs once per install: the flag in MyPrefsFile is set after the first inbound app link, with
     * or without an app_request_type parameter.
     */
    static void checkInstallFrom(Intent intent){
        // Any failure while reading the link or the preferences is caught and ignored, so that
        // onCreate continues.
        try {
            Uri targetUrl =
                    AppLinks.getTargetUrlFromInboundIntent(activity, intent);
            if (targetUrl != null) {
                SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

                if (!settings.getBoolean(CHECK_INSTALL_SOURCE, false)) {

                    String query = targetUrl.getQueryParameter("app_request_type");
                    // Calling equalsIgnoreCase on the literal covers a missing parameter, because
                    // a null query gives false.
                    if ("user_to_user".equalsIgnoreCase(query)) {
                        Cocos2dxHelper.setBoolForKey("fb_app_request_source", true);
                    }

                    // update CHECK_INSTALL_SOURCE flag
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(CHECK_INSTALL_SOURCE, true);
                    // commit writes the flag synchronously, before onCreate goes on to
                    // checkDeepLinking.
                    editor.commit();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks at the link that opened the app now and also asks the SDK for deferred link data;
     * either source passes a non-empty deeplink_open value to FirebaseNotification.setFirstOpen,
     * so it can be called twice.
     */
    static void checkDeepLinking(Intent intent) {
        Uri targetUrl =
                AppLinks.getTargetUrlFromInboundIntent(activity, intent);
        if (targetUrl != null) {
            String deeplink_open = targetUrl.getQueryParameter("deeplink_open");
            if (deeplink_open != null && !deeplink_open.isEmpty()) {
                FirebaseNotification.setFirstOpen(deeplink_open);
            }
        }

        // The handler runs asynchronously, after checkDeepLinking and onCreate have returned.
        AppLinkData.fetchDeferredAppLinkData(activity, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if (appLinkData != null) {
                    // Process app link data
                    Uri targetUrl = appLinkData.getTargetUri();
                    if (targetUrl != null) {
                        String deeplink_open = targetUrl.getQueryParameter("deeplink_open");
                        if (deeplink_open != null && !deeplink_open.isEmpty()) {
                            FirebaseNotification.setFirstOpen(deeplink_open);
                        }
                    }
                }
            }
        });
    }

    public static void shareOpenGraphStory(String imageUrl, String pageUrl, String caption, String description, String message, String dataJson) {
    }

    /**
     * Builds link content from url alone. AUTOMATIC mode lets the SDK choose how to present it,
     * and nothing happens if link shares cannot be shown.
     */
    public static void shareFacebookLink(final String title, final String quote, final String message, final String url) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(activity);
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(url));
            ShareLinkContent content = builder.build();
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    public static void logPurchased(String content_type, String currency, float value) {
        Bundle params = new Bundle();
        // Currency.getInstance throws for a code it does not recognize, before anything is logged.
        params.putString("fb_currency", Currency.getInstance(currency).getCurrencyCode());
        params.putString("fb_content_type", content_type);
        // The float is widened to double, so 0.99f is logged as 0.9900000095367432; the BigDecimal
        // round trip does not change that value.
        logger.logEvent("fb_mobile_purchase", BigDecimal.valueOf(value).doubleValue(), params);
    }

    public static void trackInGameEvent(String eventName, String param, int value) {
        Bundle params = new Bundle();
        params.putInt(param, value);
        // The single int is both the summed value and the only parameter: ("level_up","level",5)
        // logs 5.0 with {level: 5}.
        logger.logEvent(eventName, BigDecimal.valueOf(value).doubleValue(), params);
    }
}
