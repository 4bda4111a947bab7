/*
 * Exercises the Facebook bridge under Robolectric: login, reopen and close, cancelled logins,
 * permission requests, Graph requests, the app request dialog, image sharing, invites and events,
 * and app links. It also covers FBHelper's JSON conversion and FBUIWebView. Each test starts a
 * fresh AppActivity with Facebook logged out and Game cleared. Logins are driven by answering the
 * started login activity through the shadow activity, then calling Game.idle so callbacks are
 * recorded. tearDown destroys a Facebook instance, which stops the token tracker, so one test's
 * tracker adds no updates to the next.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;

import game.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Expected as nativeInit's second argument and as app_id in app request values.
     */
    private static final String APP_ID = "100000000000001";

    private AppActivity activity;

    @Before
    public void setUp() {
        // Logging out before start means start-up finds no token.
        LoginManager.getInstance().logOut();
        activity = Game.start();
        // Cleared after start, so start-up's own recorded calls don't count in the tests.
        Game.clear();
    }

    @After
    public void tearDown() {
        // A new instance's onDestroy stops the token tracker; without it, a later test would count
        // extra state updates, as the permission test shows.
        new Facebook().onDestroy();
        LoginManager.getInstance().logOut();
    }

    /** Answers the login screen the last login started; returns what it was asked. */
    private Intent answerLogin(int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // An empty Intent is the result data; Game.idle then lets the login callback run before
        // the caller checks recorded calls.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        Game.idle();
        return started.intent;
    }

    private void login(String... permissions) {
        Facebook.open(false, permissions, 0, 0);
        answerLogin(Activity.RESULT_OK);
    }

    /**
     * True if any message logged under tag contains text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void startOpenReopenAndClose() {
        // Start-up already logged activateApp for AppActivity before the test body runs.
        assertTrue(logged("AppEventsLogger", "activateApp " + AppActivity.class.getName()));
        Facebook.start();
        assertEquals("nativeInit(1, " + APP_ID + ", [])", Game.last("nativeInit").toString());
        // With no token, getAccessToken gives an empty string, not null.
        assertEquals("", Facebook.getAccessToken());

        Facebook.open(false, new String[]{"public_profile", "email"}, 0, 0);
        Intent screen = answerLogin(Activity.RESULT_OK);
        // open asks for NATIVE_WITH_FALLBACK login behavior; reopen below asks for WEB_ONLY.
        assertEquals("NATIVE_WITH_FALLBACK", screen.getStringExtra("behavior"));
        // A successful login reports state 5 with the permissions in request order.
        assertEquals("nativeUpdateState(5, [public_profile, email])", Game.last("nativeUpdateState").toString());
        String token = Facebook.getAccessToken();
        assertFalse(token.isEmpty());

        Facebook.reopen(false, new String[]{"user_friends"}, 0, 0);
        screen = answerLogin(Activity.RESULT_OK);
        assertEquals("WEB_ONLY", screen.getStringExtra("behavior"));
        // Permissions accumulate: reopen adds user_friends after those already granted.
        assertEquals("nativeUpdateState(5, [public_profile, email, user_friends])",
                Game.last("nativeUpdateState").toString());
        // The reopened login issues a different token.
        assertNotEquals(token, Facebook.getAccessToken());

        Facebook.close();
        Game.idle();
        // close is seen only after Game.idle, reporting state 7 and clearing the token.
        assertEquals("nativeUpdateState(7, [])", Game.last("nativeUpdateState").toString());
        assertEquals("", Facebook.getAccessToken());
    }

    @Test
    public void cancelledLoginKeepsAnEarlierToken() {
        Facebook.open(false, new String[]{"email"}, 0, 0);
        // RESULT_FIRST_USER is handled like a cancel: state 6 with no permissions.
        answerLogin(Activity.RESULT_FIRST_USER);
        assertEquals("nativeUpdateState(6, [])", Game.last("nativeUpdateState").toString());
        Game.clear();
        Facebook.open(false, new String[]{"email"}, 0, 0);
        answerLogin(Activity.RESULT_CANCELED);
        assertEquals("nativeUpdateState(6, [])", Game.last("nativeUpdateState").toString());

        login("email");
        Facebook.reopen(false, new String[]{"user_friends"}, 0, 0);
        answerLogin(Activity.RESULT_CANCELED);
        // A cancelled reopen keeps the earlier login's token, so the state stays 5 with only
        // email.
        assertEquals("nativeUpdateState(5, [email])", Game.last("nativeUpdateState").toString());
        Facebook.start();
        // start then reports the kept token's state and permissions in nativeInit.
        assertEquals("nativeInit(5, " + APP_ID + ", [email])", Game.last("nativeInit").toString());
    }

    @Test
    public void permissionRequestsReachTheTrackerUntilDestroy() {
        Facebook.start();
        Facebook.requestReadPermissions(new String[]{"user_friends"});
        // The default of true makes this fail if the publish extra is missing, so read permissions
        // must send publish as false.
        assertFalse(answerLogin(Activity.RESULT_OK).getBooleanExtra("publish", true));
        // onSuccess and the started tracker both report the new token (and any tracker the game left)
        int tracked = Game.all("nativeUpdateState").size();
        assertTrue(tracked >= 2);

        // Destroying stops the tracker, so the next login sends one update fewer.
        new Facebook().onDestroy();
        Game.clear();
        Facebook.requestPublishPermissions(new String[]{"publish_actions"});
        assertTrue(answerLogin(Activity.RESULT_OK).getBooleanExtra("publish", false));
        // Both requests' permissions are kept, user_friends first.
        assertEquals(tracked - 1, Game.all("nativeUpdateState").size());
        assertEquals("nativeUpdateState(5, [user_friends, publish_actions])",
                Game.last("nativeUpdateState").toString());
    }

    @Test
    public void graphRequestsAnswerTheGame() throws Exception {
        Bundle fields = new Bundle();
        fields.putString("fields", "id,name");
        // There is no token yet, so even after Game.idle nothing reaches nativeCallback.
        Facebook.request(1, "me", fields, 0);
        Game.idle();
        assertNull(Game.last("nativeCallback"));

        login("publish_actions");
        Bundle post = new Bundle();
        post.putString("message", "hi");
        // The last argument differs per call (0, 1, 2); all three answer with error code 0, in the
        // order sent.
        Facebook.request(2, "me", fields, 0);
        Facebook.request(3, "me/feed", post, 1);
        Facebook.request(4, "123_456", new Bundle(), 2);
        Game.idle();
        List<Game.Call> calls = Game.all("nativeCallback");
        assertEquals(3, calls.size());
        // Success has an empty error message, and the response echoes path and parameters as sent.
        assertEquals("nativeCallback(2, 0, , {\"path\":\"me\",\"parameters\":{\"fields\":\"id,name\"}})",
                calls.get(0).toString());
        JSONObject posted = new JSONObject((String) calls.get(1).arg(3));
        assertEquals(3L, calls.get(1).arg(0));
        // arg(3) is the response JSON text; the post's response carries a generated id plus the
        // parameters sent.
        assertFalse(posted.getString("id").isEmpty());
        assertEquals("hi", posted.getJSONObject("parameters").getString("message"));
        assertEquals("nativeCallback(4, 0, , {\"path\":\"123_456\",\"parameters\":{}})", calls.get(2).toString());

        // the token is gone by the time Graph answers
        Facebook.request(5, "me", fields, 0);
        Facebook.close();
        Game.idle();
        Game.Call expired = Game.last("nativeCallback");
        assertEquals(5L, expired.arg(0));
        // close ran before Game.idle, so the request answers error code 190 with a non-empty
        // message and an empty response.
        assertEquals(190, expired.arg(1));
        assertFalse(((String) expired.arg(2)).isEmpty());
        assertEquals("", expired.arg(3));
    }

    @Test
    public void appRequestDialogCompletesOrCancels() throws Exception {
        Bundle params = new Bundle();
        params.putString("message", "Play with me");
        Facebook.show(7, "apprequests", params);
        // Without a login, show opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        login("email");
        Facebook.show(8, "apprequests", params);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dismissing counts as completion: error 0, with values echoing the params plus app_id and
        // no access token.
        dialog.dismiss();
        Game.idle();
        Game.Call done = Game.last("nativeCompleteAppRequest");
        // reqCode comes back as a long, hence 8L.
        assertEquals(8L, done.arg(0));
        assertEquals(0, done.arg(1));
        JSONObject values = new JSONObject((String) done.arg(3));
        assertEquals("Play with me", values.getString("message"));
        assertEquals(APP_ID, values.getString("app_id"));
        assertFalse(values.has("access_token"));

        Facebook.show(9, "apprequests", new Bundle());
        // Cancelling reports error 1, Request cancelled, and empty values.
        ShadowDialog.getLatestDialog().cancel();
        Game.idle();
        assertEquals("nativeCompleteAppRequest(9, 1, Request cancelled, {})", Game.last("nativeCompleteAppRequest").toString());
    }

    @Test
    public void sharedImageReportsSuccessOrGraphError() throws Exception {
        // Writes a real 4x4 PNG into the cache so the share has an image file to read.
        File image = new File(activity.getCacheDir(), "catch.png");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        login("publish_actions");
        Facebook.ShareFacebook(new String[0], image.getPath(), "My catch", "");
        Game.idle();
        // Share success reaches the game as nativeCallC code 10, and the logged Graph request
        // carried the caption.
        assertEquals("nativeCallC(10, [])", Game.last("nativeCallC").toString());
        assertTrue(logged("GraphRequest", "\"caption\":\"My catch\""));

        Facebook.uploadLocalImage(new String[0], "My catch", image.getPath());
        // close before Game.idle makes the upload fail, reported as code 11.
        Facebook.close();
        Game.idle();
        assertEquals("nativeCallC(11, [])", Game.last("nativeCallC").toString());

        login("publish_actions");
        // A missing file still calls back once more, three calls in all, and logs the failure
        // under APPACT.
        Facebook.ShareFacebook(new String[0], new File(image.getParent(), "missing.png").getPath(), "x", "");
        Game.idle();
        assertEquals(3, Game.all("nativeCallC").size());
        assertTrue(logged("APPACT", "failed ShareFacebook"));
    }

    @Test
    public void inviteShareAndEventsReachTheStandIn() {
        Facebook.showAppInvite();
        Game.idle();
        // The invite is logged under the Facebook tag together with AppLinkUrl.
        assertTrue(logged("Facebook", "AppInvite: ") && logged("Facebook", Facebook.AppLinkUrl));

        Facebook.shareFacebookLink("title", "quote", "message", "https://game.example/share");
        // The link share is logged with mode AUTOMATIC.
        assertTrue(logged("ShareDialog", "share https://game.example/share mode AUTOMATIC"));

        Facebook.logPurchased("gem_pack", "USD", 2.5f);
        // logPurchased logs fb_mobile_purchase with the amount as value, and the currency and
        // content type as parameters.
        assertTrue(logged("AppEventsLogger", "event fb_mobile_purchase value 2.5"));
        assertTrue(logged("AppEventsLogger", "fb_currency=USD") && logged("AppEventsLogger", "fb_content_type=gem_pack"));
        Facebook.trackInGameEvent("level_up", "level", 3);
        // trackInGameEvent logs the name, the value as a float and the parameter bundle.
        assertTrue(logged("AppEventsLogger", "event level_up value 3.0 Bundle[{level=3}]"));
        try {
            // A lowercase currency code throws IllegalArgumentException.
            Facebook.logPurchased("gem_pack", "usd", 1f);
            fail("usd is not an ISO 4217 code");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * A VIEW intent carrying al_applink_data with only target_url set.
     */
    private static Intent appLink(String targetUrl) {
        Bundle data = new Bundle();
        data.putString("target_url", targetUrl);
        return new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", data);
    }

    @Test
    public void appLinksMarkInstallSourceOnceAndDeepLink() {
        // app_request_type=user_to_user sets fb_app_request_source, and deeplink_open=event_42
        // reaches setFirstOpen.
        Intent link = appLink("https://game.example/open?app_request_type=user_to_user&deeplink_open=event_42");
        SharedPreferences game = activity.getSharedPreferences(Cocos2dxHelper.PREFS_NAME, 0);
        SharedPreferences install = activity.getSharedPreferences("MyPrefsFile", 0);
        activity = Game.start(link);
        assertTrue(game.getBoolean("fb_app_request_source", false));
        assertTrue(install.getBoolean(Facebook.CHECK_INSTALL_SOURCE, false));
        // the deferred app link is null, so only the launch link opens
        assertEquals("[setFirstOpen(event_42)]", Game.all("setFirstOpen").toString());

        game.edit().clear().commit();
        // The install flag from the first start remains, so the same link writes no request source
        // again.
        Game.start(link);
        assertFalse(game.contains("fb_app_request_source"));

        // no app_request_type: the flag is still written
        install.edit().clear().commit();
        Game.start(appLink("https://game.example/open"));
        assertTrue(install.getBoolean(Facebook.CHECK_INSTALL_SOURCE, false));
        assertEquals(2, Game.all("setFirstOpen").size());

        // a deferred link (an ad click before the install) is answered once, at the next start
        AppLinkData.hold(Uri.parse("https://game.example/open?deeplink_open=payment"));
        Game.start();
        // The held deferred link opens payment at this start.
        assertEquals("setFirstOpen(payment)", Game.last("setFirstOpen").toString());
        Game.start();
        // The next start records no further open, so the held link is used only once.
        assertEquals(3, Game.all("setFirstOpen").size());
    }

    @Test
    public void helperJsonAndWebView() throws Exception {
        Bundle level = new Bundle();
        level.putInt("level", 3);
        Bundle bundle = new Bundle();
        bundle.putBundle("stats", level);
        bundle.putStringArrayList("friends", new ArrayList<String>(Arrays.asList("an", "binh")));
        bundle.putSerializable("items", new ArrayList<Object>(Arrays.asList(level, Arrays.asList(1, true))));
        bundle.putStringArray("to", new String[]{"1", "2"});
        // Nested bundles become objects, and lists and arrays become JSON arrays; every leaf
        // becomes a string, as 3 and true show.
        JSONObject json = new JSONObject(FBHelper.toJsonString(bundle));
        assertEquals("[\"1\",\"2\"]", json.getJSONArray("to").toString());
        assertEquals("3", json.getJSONObject("stats").getString("level"));
        assertEquals("[\"an\",\"binh\"]", json.getJSONArray("friends").toString());
        assertEquals("[{\"level\":\"3\"},[\"1\",\"true\"]]", json.getJSONArray("items").toString());
        // A null bundle gives an empty object.
        assertEquals("{}", FBHelper.toJsonString(null));
        bundle.putString("nothing", null);
        try {
            // A null value inside the bundle throws NullPointerException.
            FBHelper.toJsonString(bundle);
            fail("a null value is not caught");
        } catch (NullPointerException expected) {
        }

        FBUIWebView web = new FBUIWebView(activity);
        // The view is placed in the activity first, and loadUrl is checked through Robolectric's
        // shadow web view.
        activity.setContentView(web);
        web.loadUrl("https://game.example/fb");
        assertEquals("https://game.example/fb", shadowOf(web).getLastLoadedUrl());
    }
}
