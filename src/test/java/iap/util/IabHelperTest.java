/*
 * Tests IabHelper directly against a PlayBillingService bound as the Play billing service.
 * Purchase results are fed to handleActivityResult as if the purchase screen had answered. The
 * test shows that a purchase passes only when its signature verifies under the helper's public
 * key, and that inventory keeps the purchase's original JSON.
 */
package iap.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;

import game.Game;

import java.security.KeyPair;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static iap.InAppPurchaseTest.base64;
import static iap.InAppPurchaseTest.installPlay;
import static iap.InAppPurchaseTest.rsa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * One-element arrays let the anonymous listeners hand values back; each call overwrites them,
     * so read before the next call.
     */
    private final IabResult[] result = new IabResult[1];
    private final Inventory[] inventory = new Inventory[1];
    private Activity activity;

    /**
     * Needs activity set first; Game.idle runs before result[0] is read, and the assertion fails
     * unless setup succeeded.
     */
    private IabHelper setUp(String base64PublicKey) {
        IabHelper helper = new IabHelper(activity, base64PublicKey);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult r) {
                result[0] = r;
            }
        });
        Game.idle();
        assertTrue(result[0].isSuccess());
        return helper;
    }

    /** Runs a purchase whose screen answers resultCode and data; returns the response code. */
    private int purchase(IabHelper helper, int resultCode, Intent data) throws Exception {
        // Request code 7 must match the one handleActivityResult gets below, or it returns false
        // and the assertion fails.
        helper.launchPurchaseFlow(activity, "gem_pack", 7, new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult r, Purchase info) {
                result[0] = r;
            }
        }, "payload");
        assertTrue(helper.handleActivityResult(7, resultCode, data));
        return result[0].getResponse();
    }

    @Test
    public void purchasesNeedASignatureTheKeyVerifiesAndResponsesPassThrough() throws Exception {
        activity = Game.start();
        PlayBillingService play = new PlayBillingService(activity.getApplication());
        installPlay(activity, play);
        KeyPair seller = rsa();
        String data = play.markPaid("gem_pack", "payload", seller.getPrivate());
        // Signs the exact bytes of the purchase JSON with SHA1withRSA, so the signature fits that
        // data only.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(seller.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        Intent unsigned = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
        Intent signed = new Intent(unsigned)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

        IabHelper app = setUp(base64(rsa()));
        // signed was made with seller's key, but this helper holds an unrelated key, so
        // verification fails; with no signature it fails too.
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, purchase(app, Activity.RESULT_OK, signed));
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, purchase(app, Activity.RESULT_OK, unsigned));
        // A non-zero RESPONSE_CODE under RESULT_OK passes through as the result's response.
        assertEquals(7, purchase(app, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7)));
        // Result code 5 is neither RESULT_OK nor RESULT_CANCELED, so the helper reports an unknown
        // purchase response.
        assertEquals(IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE, purchase(app, 5, null));

        // only the key that made the signature accepts it, on the screen's result and in owned items
        IabHelper sellers = setUp(base64(seller));
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_OK, purchase(sellers, Activity.RESULT_OK, signed));
        sellers.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult r, Inventory inv) {
                result[0] = r;
                inventory[0] = inv;
            }
        });
        // The query answers from another thread; this waits up to about five seconds for the
        // listener to set inventory.
        for (int i = 0; i < 500 && inventory[0] == null; i++) {
            Thread.sleep(10);
            Game.idle();
        }
        assertTrue(result[0].isSuccess());
        // The purchase JSON appears as a quoted JSON string, so the match needs JSONObject.quote.
        assertTrue(inventory[0].toJsonString().contains("\"originalJson\":" + JSONObject.quote(data)));
    }
}
