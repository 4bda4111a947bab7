/*
 * Replaces FirebaseNotification.setFirstOpen under Robolectric and records the value in Game, so
 * tests see which open target reached the game.
 */
package game;

import org.cocos2dx.cpp.FirebaseNotification;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(FirebaseNotification.class)
public class ShadowFirebaseNotification extends ShadowService {
    @Implementation
    protected static void setFirstOpen(String open) {
        Game.record("setFirstOpen", open);
    }
}
