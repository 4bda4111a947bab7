package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;

import game.Game;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void setUp() {
        Game.clear();
    }

    @Test
    public void startSetsEveryBridgeGoing() {
        Intent intent = new Intent();
        intent.putExtra("firebase_open", "mailbox");
        AppActivity activity = Game.start(intent);

        assertSame(activity, AppActivity.s_Activity);
        assertEquals("setFirstOpen(mailbox)", Game.last("setFirstOpen").toString());
        assertSame(activity, FirebaseAnalyticsController.activity);
        assertNotNull(FirebaseAnalyticsController.firebaseAnalytics);
        assertSame(activity, AppsFlyerFunc.s_Activity);
        assertNotNull(AppActivity.appsFlyer);
        assertNotNull(ZaloSDKApplication.getBaseAppInfo());
        LoginManager.getInstance().logOut();
        Facebook.start();
        assertEquals("nativeInit(1, 100000000000001, [])", Game.last("nativeInit").toString());
    }

    @Test
    public void activityResultsReachFacebookAndZalo() {
        AppActivity activity = Game.start();
        Facebook.open(false, new String[]{"email"}, 0, 0);
        ZaloWrapper.androidLoginZalo();
        Game.idle();

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult facebookLogin = shadow.getNextStartedActivityForResult();
        ShadowActivity.IntentForResult zaloLogin = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(facebookLogin.intent, Activity.RESULT_CANCELED, null);
        shadow.receiveResult(zaloLogin.intent, Activity.RESULT_CANCELED, null);
        Game.idle();

        assertEquals("nativeUpdateState(6, [])", Game.last("nativeUpdateState").toString());
        assertNotNull(Game.last("nativeOnLoginErrorCallback"));
    }

    @Test
    public void doCallCReachesTheGameOnItsThread() {
        AppActivity activity = Game.start();
        activity.do_call_c(Facebook.SNS_SHARE_SECCESS, new ArrayList<String>(Arrays.asList("a", "b")));
        assertNull(Game.last("nativeCallC"));

        Game.idle();
        assertEquals("nativeCallC(10, [a, b])", Game.last("nativeCallC").toString());
    }
}
