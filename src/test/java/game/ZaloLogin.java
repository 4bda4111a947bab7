package game;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ralravel.zalo.zalosdk.oauth.WebLoginActivity;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ZaloWrapper;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs in to Zalo as a player does: the game's login call opens the sign-in stand-in's web login
 * screen, which shows the update-profile fragment; its result goes back through AppActivity.
 */
public final class ZaloLogin {

    /** The game's login call, and the web login screen it starts, once its fragment is shown. */
    public static WebLoginActivity open(AppActivity app) {
        ZaloWrapper.androidLoginZalo();
        Game.idle();
        Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
        WebLoginActivity screen = Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
        // The screen registers the new account off the main thread before it shows the fragment.
        long end = System.currentTimeMillis() + 10000;
        while (screen.getSupportFragmentManager().findFragmentById(android.R.id.content) == null
                && System.currentTimeMillis() < end) {
            pause();
        }
        return screen;
    }

    /** The update-profile fragment the screen shows. */
    public static Fragment fragment(WebLoginActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    public static View view(WebLoginActivity screen, String name) {
        return fragment(screen).getView().findViewById(
                screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    /** Signs up on the web login screen, skipping the profile; returns "uid, 0, code". */
    public static String loginSkipping(AppActivity app) {
        WebLoginActivity screen = open(app);
        String account = fragment(screen).getArguments().getLong("uid") + ", 0, "
                + fragment(screen).getArguments().getString("oauthCode");
        view(screen, "next").performClick();
        finish(app, screen);
        return account;
    }

    /** Hands the screen's result to the app, as Android does when the screen finishes. */
    public static void finish(AppActivity app, WebLoginActivity screen) {
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(app).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        Game.idle();
    }

    /** Waits (up to 10 s) for a native call that work on another thread leads to; null if none. */
    public static Game.Call await(String name) {
        long end = System.currentTimeMillis() + 10000;
        while (Game.last(name) == null && System.currentTimeMillis() < end) {
            pause();
        }
        return Game.last(name);
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Game.idle();
    }
}
