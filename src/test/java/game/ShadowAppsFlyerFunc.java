/*
 * Replaces AppsFlyerFunc.updateConversionInfo under Robolectric and records the key and value in
 * Game for tests to check.
 */
package game;

import org.cocos2dx.cpp.AppsFlyerFunc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppsFlyerFunc.class)
public class ShadowAppsFlyerFunc {
    @Implementation
    protected static void updateConversionInfo(String k, String v) {
        Game.record("updateConversionInfo", k, v);
    }
}
