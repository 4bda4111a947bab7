/*
 * Robolectric shadow for Facebook's four bridge methods into the game. Each body only records its
 * name and arguments in Game. Tests find them there with Game.last or Game.all and compare their
 * text form, such as nativeUpdateState(5, [email]).
 */
package game;

import org.cocos2dx.cpp.Facebook;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Facebook.class)
public class ShadowFacebook {
    @Implementation
    protected static void nativeInit(int state, String appId, String[] permissions) {
        Game.record("nativeInit", state, appId, permissions);
    }

    @Implementation
    protected static void nativeUpdateState(int state, String[] permissions) {
        Game.record("nativeUpdateState", state, permissions);
    }

    @Implementation
    protected static void nativeCallback(long reqCode, int errorCode, String errorMessage, String responseObject) {
        // reqCode is recorded as a long, so tests compare it as 5L or 8L.
        Game.record("nativeCallback", reqCode, errorCode, errorMessage, responseObject);
    }

    @Implementation
    protected static void nativeCompleteAppRequest(long reqCode, int errorCode, String errorMessage, String requestObject) {
        Game.record("nativeCompleteAppRequest", reqCode, errorCode, errorMessage, requestObject);
    }
}
