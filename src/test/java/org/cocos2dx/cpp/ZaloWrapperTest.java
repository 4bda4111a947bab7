/*
 * Robolectric tests for the Zalo bridge that the game calls through ZaloWrapper's static android*
 * methods, run against a local ZaloServer started in setUp and stopped in tearDown. Answers reach
 * the game as recorded native callbacks: Game.last reads the latest call of a name, and json
 * parses a JSON argument of the call ZaloLogin.await returns. Several answers arrive only after
 * Game.idle runs, so tests idle before reading them and use Game.clear so a stale callback can't
 * pass an assertion. Sign-ins go through WebLoginActivity, driven by its views or by
 * ZaloLogin.loginSkipping, whose returned string has the account id as its first comma-separated
 * field.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.widget.EditText;

import com.ralravel.zalo.server.ZaloServer;
import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;

import game.Game;
import game.ZaloLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static game.ZaloLogin.fragment;
import static game.ZaloLogin.loginSkipping;
import static game.ZaloLogin.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZaloWrapperTest {
    /**
     * The activity from the latest Game.start; reassigned when a test relaunches it.
     */
    private AppActivity app;

    @Before
    public void setUp() {
        Game.clear();
        // The server is started before the activity starts and stopped after each test.
        ZaloServer.start();
        app = Game.start();
    }

    @After
    public void tearDown() {
        ZaloServer.stop();
    }

    /**
     * Callbacks carry their JSON payload as a string, mostly at index 1, so callers pass 1 here.
     */
    private static JSONObject json(String name, int index) throws Exception {
        return new JSONObject((String) ZaloLogin.await(name).arg(index));
    }

    @Test
    public void loginWithProfileUpdateThenProfileValidationAndLogout() throws Exception {
        // Nobody signed in: not validated, the missing code reaches the game as "Error", no profile.
        assertFalse(ZaloWrapper.androidIsZaloAuthenticated());
        ZaloWrapper.androidGetZaloProfile();
        Game.idle();
        // Signed out, the profile request answers only a failed validation (-1002, uid 0, "Error")
        // after idle, with no profile callback.
        assertEquals("nativeOnValidated(false, -1002, 0, Error)", Game.last("nativeOnValidated").toString());
        assertNull(Game.last("nativeOnGetProfileCallback"));

        WebLoginActivity screen = ZaloLogin.open(app);
        // The uid and oauth code from the login fragment's arguments are what the completion
        // callback must carry.
        long uid = fragment(screen).getArguments().getLong("uid");
        String code = fragment(screen).getArguments().getString("oauthCode");
        ((EditText) view(screen, "name")).setText("Lan Anh");
        view(screen, "gender_female").performClick();
        view(screen, "update").performClick();
        // Polls for up to 10 seconds, idling every 20 ms, because the screen finishes only after
        // the profile update comes back and Game.idle must run for that to be delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Game.idle();
        }
        ZaloLogin.finish(app, screen);
        assertEquals("nativeOnLoginCompleteCallback(" + uid + ", 0, " + code + ")",
                Game.last("nativeOnLoginCompleteCallback").toString());

        // The sign-in outlives a relaunch of the activity.
        app = Game.start();
        // Clears after the relaunch so only calls made from here on are read.
        Game.clear();
        assertTrue(ZaloWrapper.androidIsZaloAuthenticated());
        ZaloWrapper.androidGetZaloProfile();
        JSONObject profile = json("nativeOnGetProfileCallback", 1);
        // json has already waited for the profile callback, so the validation recorded before it
        // can be read without idling.
        assertEquals("nativeOnValidated(true, 0, " + uid + ", " + code + ")", Game.last("nativeOnValidated").toString());
        assertEquals(true, Game.last("nativeOnGetProfileCallback").arg(0));
        assertEquals(String.valueOf(uid), profile.getString("id"));
        assertEquals("Lan Anh", profile.getString("name"));
        assertEquals("female", profile.getString("gender"));
        // Fields the update screen didn't set come back as birthday 1970-01-01 and an empty
        // picture, five keys in all.
        assertEquals("1970-01-01", profile.getString("birthday"));
        assertEquals("", profile.getString("picture"));
        assertEquals(5, profile.length());

        ZaloWrapper.androidLogoutZalo();
        Game.clear();
        // Logout clears authentication at once, while the failed validation arrives only after
        // idle.
        assertFalse(ZaloWrapper.androidIsZaloAuthenticated());
        Game.idle();
        assertEquals("nativeOnValidated(false, -1002, 0, Error)", Game.last("nativeOnValidated").toString());
    }

    @Test
    public void unprotectedAccountIsOfferedProtectionAfterLogin() {
        loginSkipping(app);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.idle();
        assertFalse(offer.isShowing());
        // Declining hides the offer and opens no further dialog, since the latest dialog is still
        // the offer.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == offer);

        String account = loginSkipping(app);
        offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertFalse(offer.isShowing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        // Accepting shows a confirmation naming the account id, the first field of loginSkipping's
        // result.
        assertEquals("Account " + account.split(",")[0] + " is protected", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertFalse(done.isShowing());
    }

    @Test
    public void loginErrorsReachTheGame() {
        WebLoginActivity screen = ZaloLogin.open(app);
        screen.onBackPressed();
        ZaloLogin.finish(app, screen);
        // Back press cancels the login and reaches the game as -1001 "Login cancelled".
        assertEquals("nativeOnLoginErrorCallback(-1001, Login cancelled)", Game.last("nativeOnLoginErrorCallback").toString());

        // A failed login as the update-profile screen reports it, without a message.
        screen = ZaloLogin.open(app);
        // Error -1 with the last flag true is reported as -1 with "Error" as its message.
        screen.onLoginCompleted(-1, 0, "", 0, "", true);
        ZaloLogin.finish(app, screen);
        assertEquals("nativeOnLoginErrorCallback(-1, Error)", Game.last("nativeOnLoginErrorCallback").toString());

        // A login that completes without an oauth code fails its validation.
        screen = ZaloLogin.open(app);
        // Error 0 but an empty oauth code fails validation as -1002, with no completion callback
        // and nobody signed in.
        screen.onLoginCompleted(0, 1, "", 1, "", false);
        ZaloLogin.finish(app, screen);
        assertEquals("nativeOnLoginErrorCallback(-1002, Error)", Game.last("nativeOnLoginErrorCallback").toString());
        assertNull(Game.last("nativeOnLoginCompleteCallback"));
        assertFalse(ZaloWrapper.androidIsZaloAuthenticated());
    }

    @Test
    public void friendsInvitationsAndFeedNeedASignedInAccountAndInput() throws Exception {
        // Signed out, each call answers -1002, and sharing says "Nobody is signed in".
        ZaloWrapper.androidGetFriendListUsedApp(0, 10);
        ZaloWrapper.androidInviteFriendUseApp(new String[]{"1"}, "Play");
        ZaloWrapper.androidShareFeedZalo("Hi", "http://game.example", "Game", "src", new String[]{"t.png"});
        assertEquals(-1002, json("nativeGetFriendListUsedAppCallback", 1).getInt("error"));
        assertEquals(-1002, json("nativeInviteFriendUseAppCallback", 1).getInt("error"));
        assertEquals("nativeZaloShareFeedCallback(false, -1002, Nobody is signed in, Error)",
                Game.last("nativeZaloShareFeedCallback").toString());

        WebLoginActivity cancelled = ZaloLogin.open(app);
        cancelled.onBackPressed();
        ZaloLogin.finish(app, cancelled);
        // The last account signed in is "me", so the friend list holds only first and second.
        String first = loginSkipping(app).split(",")[0];
        String second = loginSkipping(app).split(",")[0];
        String me = loginSkipping(app).split(",")[0];
        Game.clear();
        ZaloWrapper.androidGetFriendListUsedApp(0, 10);
        JSONObject friends = json("nativeGetFriendListUsedAppCallback", 1);
        assertEquals(2, friends.getInt("total"));
        JSONArray page = friends.getJSONArray("data");
        assertEquals(2, page.length());
        // Friends are expected in ascending numeric id order, named "User " plus the id modulo
        // 10000, e.g. 123456789 gives "User 6789".
        String low = Long.parseLong(first) < Long.parseLong(second) ? first : second;
        String high = low.equals(first) ? second : first;
        assertEquals(low, page.getJSONObject(0).getString("id"));
        assertEquals("User " + Long.parseLong(low) % 10000, page.getJSONObject(0).getString("name"));
        assertFalse(page.getJSONObject(0).has("birthday"));
        Game.clear();
        // The arguments act as start index and count: (1, 1) returns only the higher id, and (0,
        // 0) below is rejected with -1003.
        ZaloWrapper.androidGetFriendListUsedApp(1, 1);
        page = json("nativeGetFriendListUsedAppCallback", 1).getJSONArray("data");
        assertEquals(1, page.length());
        assertEquals(high, page.getJSONObject(0).getString("id"));
        Game.clear();
        ZaloWrapper.androidGetFriendListUsedApp(0, 0);
        assertEquals(-1003, json("nativeGetFriendListUsedAppCallback", 1).getInt("error"));

        ZaloWrapper.androidInviteFriendUseApp(new String[]{first, second}, "Play");
        // The invitation answer is null until idle, then lists the recipients in the order given.
        assertNull(Game.last("nativeInviteFriendUseAppCallback"));
        Game.idle();
        assertEquals("nativeInviteFriendUseAppCallback(true, {\"to\":[\"" + first + "\",\"" + second + "\"]})",
                Game.last("nativeInviteFriendUseAppCallback").toString());
        // An empty recipient list is rejected with -1003.
        ZaloWrapper.androidInviteFriendUseApp(new String[0], "Play");
        Game.idle();
        assertEquals(-1003, json("nativeInviteFriendUseAppCallback", 1).getInt("error"));

        ZaloWrapper.androidShareFeedZalo("Hi", "http://game.example", "Game", "src", new String[]{"t.png"});
        assertNull(Game.last("nativeZaloShareFeedCallback"));
        Game.idle();
        Game.Call shared = Game.last("nativeZaloShareFeedCallback");
        assertEquals(true, shared.arg(0));
        // Argument 2 is the posted feed item as JSON, expected to name the signed-in account as
        // "from" and to carry the message and thumbnails.
        JSONObject post = new JSONObject((String) shared.arg(2));
        assertEquals(me, post.getString("from"));
        assertEquals("Hi", post.getString("msg"));
        assertEquals("t.png", post.getJSONArray("linkThumb").get(0));
        assertFalse(post.getString("id").isEmpty());
        assertFalse(((String) shared.arg(3)).isEmpty());
        // A share with every field empty is rejected with -1003 "Nothing was asked".
        ZaloWrapper.androidShareFeedZalo("", "", "", "", new String[0]);
        Game.idle();
        assertEquals("nativeZaloShareFeedCallback(false, -1003, Nothing was asked, Error)",
                Game.last("nativeZaloShareFeedCallback").toString());
    }
}
