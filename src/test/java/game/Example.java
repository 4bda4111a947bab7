package game;

import com.android.vending.billing.PlayBillingService;
import com.ralravel.zalo.server.ZaloServer;

import iap.InAppPurchase;
import iap.InAppPurchaseTest;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Facebook;
import org.cocos2dx.cpp.ZaloWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start example: launches the app under Robolectric and plays the C++ game's part,
 * calling a few bridges as the game does. Each native callback ("game <- ...") and each log line of
 * the app and its stand-ins is printed. Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ZaloServer.start();
        try {
            AppActivity activity = Game.start();
            InAppPurchaseTest.installPlay(activity, new PlayBillingService(activity.getApplication()));

            Facebook.start();
            System.out.println("Zalo authenticated: " + ZaloWrapper.androidIsZaloAuthenticated());
            InAppPurchase.initialize(InAppPurchaseTest.base64(InAppPurchaseTest.rsa()));
            InAppPurchase.queryInventory();
            activity.appsFlyer.trackEventAchievedLevel(3, 1200);
            for (int i = 0; i < 20 && Game.last("nativeCallback") == null; i++) {
                Thread.sleep(100);
                Game.idle();
            }
            Thread.sleep(500);
            Game.idle();
        } finally {
            ZaloServer.stop();
        }
    }
}
