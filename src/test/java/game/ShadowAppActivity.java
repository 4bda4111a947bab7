/*
 * Robolectric runs this body in place of AppActivity.nativeCallC and records each call in Game, so
 * tests can read it back.
 */
package game;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void nativeCallC(int code, String[] params) {
        Game.record("nativeCallC", code, params);
    }
}
