/*
 * Robolectric shadow for ZaloWrapper's seven callbacks into the game: login success and error,
 * validation, profile, friend list, feed share and invite. Each only records its name and
 * arguments in Game. Tests can then check, for example, that a cancelled login reached
 * nativeOnLoginErrorCallback.
 */
package game;

import org.cocos2dx.cpp.ZaloWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZaloWrapper.class)
public class ShadowZaloWrapper {
    @Implementation
    protected static void nativeOnLoginCompleteCallback(long uid, int errorCode, String oauthCode) {
        Game.record("nativeOnLoginCompleteCallback", uid, errorCode, oauthCode);
    }

    @Implementation
    protected static void nativeOnLoginErrorCallback(int eCode, String errorMessage) {
        Game.record("nativeOnLoginErrorCallback", eCode, errorMessage);
    }

    @Implementation
    protected static void nativeOnValidated(boolean validated, int errorCode, long uid, String oauthCode) {
        // validated is recorded before errorCode and uid, an order unlike the login callback's, so
        // checks on the recorded arguments must follow it.
        Game.record("nativeOnValidated", validated, errorCode, uid, oauthCode);
    }

    @Implementation
    protected static void nativeOnGetProfileCallback(boolean success, String result) {
        Game.record("nativeOnGetProfileCallback", success, result);
    }

    @Implementation
    protected static void nativeGetFriendListUsedAppCallback(boolean success, String result) {
        Game.record("nativeGetFriendListUsedAppCallback", success, result);
    }

    @Implementation
    protected static void nativeZaloShareFeedCallback(boolean success, int errorCode, String message, String data) {
        Game.record("nativeZaloShareFeedCallback", success, errorCode, message, data);
    }

    @Implementation
    protected static void nativeInviteFriendUseAppCallback(boolean success, String result) {
        Game.record("nativeInviteFriendUseAppCallback", success, result);
    }
}
