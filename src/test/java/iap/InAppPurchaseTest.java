/*
 * Drives InAppPurchase end to end under Robolectric. A PlayBillingService is bound as the Play
 * billing service, and InAppPurchase is initialized with a fresh RSA public key. Each query,
 * purchase or consume is then checked through the nativeCallback calls recorded in Game, which
 * answer polls for because queries answer from a background thread.
 */
package iap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;

import game.Game;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private AppActivity activity;
    /**
     * Created per test on the activity's application; tests add products to it and mark them paid,
     * and initialize binds it.
     */
    private PlayBillingService play;

    @Before
    public void setUp() {
        Game.clear();
        activity = Game.start();
        play = new PlayBillingService(activity.getApplication());
    }

    /**
     * A new 1024-bit pair on each call, so keys from separate calls are unrelated; the tests use
     * this for signatures the app's key rejects.
     */
    public static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * The public key's X.509 encoding as one Base64 line, with NO_WRAP leaving out line breaks.
     */
    public static String base64(KeyPair key) {
        return Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Puts the Play Store's billing service on the device (Robolectric binds it for the intent). */
    public static void installPlay(Activity activity, PlayBillingService play) {
        // Robolectric binds play only for an intent with this action and package, so the billing
        // code's bind must match both; without this call, setup answers Failure.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), play);
    }

    /**
     * Waits for onStarted to answer Success, then clears Game so later answer calls cannot find
     * this onStarted.
     */
    private void initialize() throws Exception {
        installPlay(activity, play);
        InAppPurchase.initialize(base64(rsa()));
        assertEquals("Success", answer("onStarted"));
        Game.clear();
    }

    /** Waits (queries run in a background thread) for the game's callback and returns its first value. */
    static Object answer(String name) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round calls Game.idle before
        // scanning the recorded calls.
        for (int i = 0; i < 500; i++) {
            Game.idle();
            for (Game.Call call : Game.all("nativeCallback")) {
                // arg(0) is the callback name and arg(1) its Object[] of values; the first
                // matching call wins, and only its first value is returned.
                if (call.arg(0).equals(name)) return ((Object[]) call.arg(1))[0];
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void initializeFailsWithoutPlayAndQueriesThenFail() throws Exception {
        InAppPurchase.initialize(base64(rsa()));
        // No service is bound, so setup fails, and the queries after it also answer Failure.
        assertEquals("Failure", answer("onStarted"));
        InAppPurchase.queryInventory();
        InAppPurchase.querySkuDetails(new String[]{"gem_pack"});
        assertEquals("Failure", answer("onQueryInventoryComplete"));
        assertEquals("Failure", answer("onQuerySkuDetailsComplete"));

        Game.clear();
        initialize();
    }

    @Test
    public void queriesAnswerInventoryAndCatalogueDetails() throws Exception {
        initialize();
        String details = play.addProduct("gem_pack", "$0.99", "Gems");
        InAppPurchase.queryInventory();
        // Inventory lists no purchases and no skuDetails, even though gem_pack is on sale.
        assertEquals("{\"purchases\":[],\"skuDetails\":[]}", answer("onQueryInventoryComplete"));
        InAppPurchase.querySkuDetails(new String[]{"gem_pack", "not_sold"});
        assertEquals("{\"purchases\":[],\"skuDetails\":[" + details + "]}", answer("onQuerySkuDetailsComplete"));

        // an owned purchase signed with any key but the app's fails the query
        Game.clear();
        // Signed with a new private key rather than the pair behind initialize, so verification
        // fails the whole query.
        play.markPaid("gem_pack", "payload", rsa().getPrivate());
        InAppPurchase.queryInventory();
        assertEquals("Failure", answer("onQueryInventoryComplete"));
    }

    @Test
    public void buyIsUnpaidAndOneOperationRunsAtATime() throws Exception {
        initialize();
        InAppPurchase.buy("gem_pack", "payload-1");
        // buy launches through an intent sender with RC_REQUEST; Robolectric also records the
        // started intent, read next for its payload.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(InAppPurchase.RC_REQUEST, request.requestCode);
        Intent screen = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("payload-1", screen.getStringExtra("developerPayload"));

        InAppPurchase.buy("gem_pack", "payload-2");
        // The first purchase has no result yet, so a second buy starts nothing, and consume is
        // refused with the in-progress error and a null product.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        InAppPurchase.consume("{\"productId\":\"gem_pack\",\"purchaseToken\":\"t\"}", "inapp", "");
        assertEquals("{\"result\":{\"response\": -998, \"message\":\"Another async operation in progress \"}, "
                + "\"product\":null}", answer("onFailedConsume"));

        // another request's result leaves the purchase running
        Game.clear();
        shadowOf(activity).callOnActivityResult(InAppPurchase.RC_REQUEST + 1, Activity.RESULT_OK, null);
        Game.idle();
        assertNull(Game.last("nativeCallback"));

        // the stand-in's purchase screen answers; its result comes back to the activity
        Activity shown = Robolectric.buildActivity(PlayBillingService.PurchaseScreen.class, screen).create().get();
        // The screen answers RESULT_CANCELED as soon as it is created; its result goes back under
        // the purchase's request code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shown).getResultCode());
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(shown).getResultCode(),
                shadowOf(shown).getResultIntent());
        // A cancel maps to response 1 and onFailedPurchase and ends the operation, as the next
        // buy's started screen shows.
        assertEquals("{\"result\":{\"response\":1,\"message\":\"Purchase canceled. (response: 1:User canceled)\"}, "
                + "\"product\":null}", answer("onFailedPurchase"));

        InAppPurchase.buy("gem_pack", "payload-3");
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void consumeAnswersOwnedUnownedAndUnreadableItems() throws Exception {
        initialize();
        // markPaid with a null key returns the purchase JSON, which is passed straight to consume
        // and echoed back on success.
        String owned = play.markPaid("gem_pack", "payload", null);
        InAppPurchase.consume(owned, "inapp", "");
        assertEquals(owned, answer("onConsume"));

        Game.clear();
        // A second consume of the same purchase gets response 8, Item not owned, with the product
        // echoed.
        InAppPurchase.consume(owned, "inapp", "");
        assertEquals("{\"result\":{\"response\":8,\"message\":\"Error consuming sku gem_pack (response: 8:Item not owned)\"}, "
                + "\"product\":" + owned + "}", answer("onFailedConsume"));

        Game.clear();
        // Text that is not JSON answers -999 with a null product.
        InAppPurchase.consume("not json", "inapp", "");
        assertEquals("{\"result\":{\"response\": -999, \"message\":\"Json Parse Error \"}, \"product\":null}",
                answer("onFailedConsume"));
    }
}
