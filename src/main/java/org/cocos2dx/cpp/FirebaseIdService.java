/*
 * On each instance-ID token refresh, after the base handling, fetches the current Firebase token
 * and passes it to AppsFlyerFunc.trackUninstall, swallowing any exception thrown along the way.
 */
package org.cocos2dx.cpp;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        try {
            FirebaseInstanceId firebaseInstance = FirebaseInstanceId.getInstance();
            if (firebaseInstance != null) {
                String firebaseToken = firebaseInstance.getToken();
                AppsFlyerFunc.trackUninstall(firebaseToken);

            }
        } catch (Exception ex) {
        }
    }
}
