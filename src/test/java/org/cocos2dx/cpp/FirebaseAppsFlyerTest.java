/*
 * Robolectric tests that check what the app reports through its Firebase analytics, messaging and
 * AppsFlyer wiring, by reading back log lines written under the tags "FirebaseAnalytics",
 * "FirebaseMessaging", "AppsFlyer" and the listener's "AppsFlyerTest". Each test starts the
 * activity through Game.start, sometimes with a launch intent, then calls the static controller
 * methods or the activity's appsFlyer helper. It compares the captured lines, order included, with
 * expected strings. Deep-link tests also read the game's shared preferences to see which
 * attribution values were kept.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import game.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.cocos2dx.cpp.FirebaseAnalyticsController.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAppsFlyerTest {

    /**
     * Collects only the message text of each entry logged under tag, in the order written, so
     * whole sequences can be compared with assertEquals.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("peldatec://open?" + query));
    }

    /**
     * The game's preferences file, where attribution is expected under "media_source" and
     * "campaign_name".
     */
    private static SharedPreferences gamePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Cocos2dxHelper.PREFS_NAME, 0);
    }

    @Before
    public void setUp() {
        // Drops game calls recorded by earlier tests, so Game.last can't answer with a stale call.
        Game.clear();
    }

    @Test
    public void analyticsEventsAndUserPropertiesAfterOnCreateOnly() {
        // With no analytics instance, calls made before the activity starts must be dropped, not
        // logged, which the empty-log check proves.
        firebaseAnalytics = null;
        logLOMSuccess("gold_1", "VND", 2.5f);
        trackInGameEvent("quest_done", "quest", 4);
        assertTrue(logs("FirebaseAnalytics").isEmpty());

        Game.start();
        logLOMSuccess("gold_1", "VND", 2.5f);
        logIAPSuccess("gem_2", "USD", 0.5f);
        logIAPPurchaseFail();
        logLOMFail();
        logLoginWithFacebook();
        logLoginWithGuest();
        logConnectFacebook();
        logSNS(2);
        logLevel(7);
        logInviteFBFriends(5);
        // A negative result is expected as bot_result=LOSE and 3 as an empty result, and each call
        // logs a generic bot_join plus a per-type bot_join_<type> event.
        logBotJoinPvp("easy", -1);
        logBotJoinPvp("hard", 3);
        trackInGameEvent("quest_done", "quest", 4);
        // The expected lines set Level last, after Purchaser=false, though 12 is passed before
        // false.
        updateUserProperties("g1", "store", "1.2", 1, 12, false);
        assertEquals(Arrays.asList(
                "logEvent lom_success {lom_curr=VND, lom_package_id=gold_1, lom_value=2.5, value=2.5}",
                "setUserProperty Purchaser = true",
                "logEvent iap_success {iap_curr=USD, iap_package_id=gem_2, iap_value=0.5, value=0.5}",
                "setUserProperty Purchaser = true",
                "logEvent iap_fail {}",
                "logEvent lom_fail {}",
                "logEvent login_with_facebook {}",
                "logEvent login_with_guest {}",
                "logEvent connect_with_facebook {}",
                "setUserProperty SNS = 2",
                "setUserProperty Level = 7",
                "logEvent fb_invite_friends {friends_count=5, value=5.0}",
                "logEvent bot_join {bot_result=LOSE, bot_type=easy}",
                "logEvent bot_join_easy {bot_result=LOSE}",
                "logEvent bot_join {bot_result=, bot_type=hard}",
                "logEvent bot_join_hard {bot_result=}",
                "logEvent quest_done {quest=4}",
                "setUserProperty GameID = g1",
                "setUserProperty ClientSource = store",
                "setUserProperty ClientVersion = 1.2",
                "setUserProperty SNS = 1",
                "setUserProperty Purchaser = false",
                "setUserProperty Level = 12"), logs("FirebaseAnalytics"));
    }

    @Test
    public void notificationOpenTopicAndMessagingService() {
        // An extra other than firebase_open must not reach setFirstOpen; firebase_open forwards
        // its value, here "mailbox".
        Game.start(new Intent(Intent.ACTION_MAIN).putExtra("other", "x"));
        assertNull(Game.last("setFirstOpen"));
        Game.start(new Intent(Intent.ACTION_MAIN).putExtra("firebase_open", "mailbox"));
        assertEquals("setFirstOpen(mailbox)", String.valueOf(Game.last("setFirstOpen")));

        FirebaseNotification.subscribeTopic();
        FirebaseNotification service = Robolectric.buildService(FirebaseNotification.class).create().get();
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("image", "none"),
                new RemoteMessage.Notification("Peldatec", "A gift", null)));
        service.onDeletedMessages();
        assertEquals(Arrays.asList("subscribeToTopic global",
                "onMessageReceived data {image=none}, notification Peldatec: A gift",
                "onDeletedMessages"), logs("FirebaseMessaging"));
    }

    @Test
    public void tokenRefreshGoesToAppsFlyerUninstallTracking() {
        Game.start();
        // The token is read before the refresh because the service must pass this same value on to
        // AppsFlyer.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        Robolectric.buildService(FirebaseIdService.class).create().get().onTokenRefresh();
        List<String> sdk = logs("AppsFlyer");
        // Only the last AppsFlyer line is checked, since starting the activity logged earlier
        // ones.
        assertEquals("updateServerUninstallToken " + token, sdk.get(sdk.size() - 1));
    }

    @Test
    public void startFromDeepLinkKeepsMediaSourceAndCampaign() {
        // The Android id is set before start so the activity can pass it to setAndroidIdData.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        AppActivity activity = Game.start(link("media_source=facebook&campaign=spring&af_sub1=x"));
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
        List<String> sdk = logs("AppsFlyer");
        assertTrue(sdk.contains("setAndroidIdData a1b2c3"));
        assertTrue(sdk.contains("startTracking YOUR_APPSFLYER_DEV_KEY, uid " + uid));
        List<String> func = logs("AppsFlyerTest");
        // Index 1 requires exactly one listener line before the deep-link open callback.
        assertTrue(func.get(1).startsWith("onAppOpenAttribution {") && func.get(1).contains("campaign=spring"));
        assertTrue(func.contains("onInstallConversionDataLoaded: appUniqueUID:" + uid));
        assertTrue(func.contains("onInstallConversionDataLoaded: af_sub1 = x"));
        assertEquals("facebook", gamePrefs().getString("media_source", null));
        // The link's campaign parameter is expected under the key campaign_name.
        assertEquals("spring", gamePrefs().getString("campaign_name", null));
    }

    @Test
    public void missingOrEmptyConversionValuesBecomeNullAndAreNotKept() {
        Game.start();
        List<String> func = logs("AppsFlyerTest");
        assertTrue(func.contains("attribute: af_status = Organic"));
        assertTrue(func.contains("onInstallConversionDataLoaded: media_source = null"));

        // Clears earlier lines so the second start's output is read on its own.
        ShadowLog.clear();
        // Uri returns "" for a parameter with no value; the listener must turn that into null and
        // store nothing.
        Game.start(link("media_source=&campaign="));
        func = logs("AppsFlyerTest");
        assertTrue(func.contains("onInstallConversionDataLoaded: media_source = null"));
        assertTrue(func.contains("onInstallConversionDataLoaded: campaign = null"));
        assertFalse(gamePrefs().contains("media_source"));
        assertFalse(gamePrefs().contains("campaign_name"));
    }

    @Test
    public void gameEventsAreTracked() {
        Game.start();
        // Leaves only lines from the calls below in the expected list.
        ShadowLog.clear();
        AppActivity.appsFlyer.setUserID("u42");
        // AppsFlyerLib logs event values through a TreeMap, so keys print sorted, which is why the
        // af_purchase keys below are alphabetical.
        AppActivity.appsFlyer.trackEvent("tutorial", new HashMap<String, Object>(Collections.singletonMap("step", 3)));
        AppActivity.appsFlyer.trackInGameEvent("quest", "id", 9);
        // A purchase becomes af_purchase with price and revenue both 1.5, quantity 1 and the order
        // id as receipt.
        AppActivity.appsFlyer.trackEventPurchase("o1", "gem_1", "Gems", "VND", 1.5f);
        AppActivity.appsFlyer.trackEventAchievedLevel(5, 300);
        AppActivity.appsFlyer.trackEventOpenedFromPushNotification();
        assertEquals(Arrays.asList("setCustomerUserId u42",
                "trackEvent tutorial {step=3}",
                "trackEvent quest {id=9}",
                "trackEvent af_purchase {af_content_id=gem_1, af_content_type=Gems, af_currency=VND, af_price=1.5,"
                        + " af_quantity=1, af_receipt_id=o1, af_revenue=1.5}",
                "trackEvent af_level_achieved {af_level=5, af_score=300}",
                "trackEvent af_opened_from_push_notification {}"), logs("AppsFlyer"));
    }
}
