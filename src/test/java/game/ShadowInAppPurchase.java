/*
 * Records each InAppPurchase.nativeCallback, a callback name and its value array, in Game for
 * InAppPurchaseTest.answer to poll.
 */
package game;

import iap.InAppPurchase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppPurchase.class)
public class ShadowInAppPurchase {
    @Implementation
    protected static void nativeCallback(String name, Object[] obj) {
        Game.record("nativeCallback", name, obj);
    }
}
