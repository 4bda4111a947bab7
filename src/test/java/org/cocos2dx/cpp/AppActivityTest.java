/*
 * Starts AppActivity through Game.start and checks that start-up and lifecycle reach each bridge:
 * Firebase, AppsFlyer, Zalo and Facebook setup. It also checks that activity results go to the
 * Facebook and Zalo logins, that destroy tears down the token tracker and billing binding, and
 * that do_call_c hands calls to the game thread. Facebook is logged out before each test so no
 * earlier token changes the reported state.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.PlayBillingService;
import com.facebook.login.LoginManager;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;

import game.Game;

import iap.InAppPurchase;
import iap.InAppPurchaseTest;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void setUp() {
        Game.clear();
        LoginManager.getInstance().logOut();
    }

    @Test
    public void startSetsEveryBridgeGoing() {
        Intent intent = new Intent();
        // firebase_open's value reaches setFirstOpen during start.
        intent.putExtra("firebase_open", "mailbox");
        AppActivity activity = Game.start(intent);

        assertSame(activity, AppActivity.s_Activity);
        assertEquals("setFirstOpen(mailbox)", Game.last("setFirstOpen").toString());
        assertSame(activity, FirebaseAnalyticsController.activity);
        assertNotNull(FirebaseAnalyticsController.firebaseAnalytics);
        assertSame(activity, AppsFlyerFunc.s_Activity);
        assertNotNull(AppActivity.appsFlyer);
        assertNotNull(ZaloSDKApplication.getBaseAppInfo());
        // Logging out again before Facebook.start makes nativeInit report state 1 with no
        // permissions, whatever start-up did.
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
        // Facebook's login was started first, so the first intent popped is Facebook's and the
        // second is Zalo's.
        ShadowActivity.IntentForResult zaloLogin = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(facebookLogin.intent, Activity.RESULT_CANCELED, null);
        shadow.receiveResult(zaloLogin.intent, Activity.RESULT_CANCELED, null);
        Game.idle();

        // The cancelled Facebook login reports state 6 with no permissions, and the Zalo cancel
        // reaches the login error callback.
        assertEquals("nativeUpdateState(6, [])", Game.last("nativeUpdateState").toString());
        assertNotNull(Game.last("nativeOnLoginErrorCallback"));
    }

    /** Logs in to Facebook; returns how many state updates reached the game. */
    private static int loginUpdates(AppActivity activity) {
        // Cleared first, so the count covers only this login's updates.
        Game.clear();
        Facebook.open(false, new String[]{"email"}, 0, 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        Game.idle();
        return Game.all("nativeUpdateState").size();
    }

    @Test
    public void destroyStopsTheTokenTrackerAndUnbindsBilling() throws Exception {
        AppActivity activity = Game.start();
        InAppPurchaseTest.installPlay(activity, new PlayBillingService(activity.getApplication()));
        InAppPurchase.initialize(InAppPurchaseTest.base64(InAppPurchaseTest.rsa()));
        Game.idle();
        Facebook.start();
        // the login callback and the started tracker (and any tracker an earlier start left)
        int tracked = loginUpdates(activity);
        assertTrue(tracked >= 2);

        // Goes through the instrumentation so the activity's onDestroy runs.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        // One connection is unbound: the billing binding made by initialize.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        // One update fewer than before: the stopped tracker no longer reports, while the login
        // callback still does.
        assertEquals(tracked - 1, loginUpdates(activity));
    }

    @Test
    public void doCallCReachesTheGameOnItsThread() {
        AppActivity activity = Game.start();
        // do_call_c posts the call instead of running it, so nothing is recorded until Game.idle
        // runs the pending work.
        activity.do_call_c(Facebook.SNS_SHARE_SECCESS, new ArrayList<String>(Arrays.asList("a", "b")));
        assertNull(Game.last("nativeCallC"));

        Game.idle();
        // SNS_SHARE_SECCESS arrives as 10, and the list arrives as a String array.
        assertEquals("nativeCallC(10, [a, b])", Game.last("nativeCallC").toString());
    }
}
