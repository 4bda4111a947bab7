/*
 * Holds one FirebaseAnalytics instance, set by onCreate, and logs fixed-name events and user
 * properties to it. Every method except trackInGameEvent first checks that the instance exists, so
 * calls before onCreate do nothing. Every method wraps its work in a catch-all, so analytics
 * failures never reach the caller. Both successful-purchase logs also mark the user as a
 * purchaser, which only updateUserProperties can set back to false.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsController {
    /**
     * Custom event names and their parameter keys, used as given in the bundles below.
     */
    public static final String EVENT_LOM_SUCCESS = "lom_success";
    public static final String EVENT_LOM_SUCCESS_PARAM_PACKAGE_ID = "lom_package_id";
    public static final String EVENT_LOM_SUCCESS_PARAM_VALUE = "lom_value";
    public static final String EVENT_LOM_SUCCESS_PARAM_CURR = "lom_curr";
    public static final String EVENT_LOM_FAIL = "lom_fail";
    public static final String EVENT_IAP_SUCCESS = "iap_success";
    public static final String EVENT_IAP_SUCCESS_PARAM_PACKAGE_ID = "iap_package_id";
    public static final String EVENT_IAP_SUCCESS_PARAM_VALUE = "iap_value";
    public static final String EVENT_IAP_SUCCESS_PARAM_CURR = "iap_curr";
    public static final String EVENT_IAP_FAIL = "iap_fail";
    public static final String EVENT_LOGIN_WITH_FACEBOOK = "login_with_facebook";
    public static final String EVENT_LOGIN_WITH_GUEST = "login_with_guest";
    public static final String EVENT_CONNECT_WITH_FACEBOOK = "connect_with_facebook";
    public static final String EVENT_INVITE_FB_FRIENDS = "fb_invite_friends";
    public static final String EVENT_INVITE_FB_FRIENDS_COUNT = "friends_count";

    public static final String EVENT_BOT_JOIN = "bot_join";
    public static final String EVENT_BOT_TYPE = "bot_type";
    public static final String EVENT_BOT_RESULT = "bot_result";


    /**
     * User property names for setUserProperty; every value is sent as a string.
     */
    public static final String USER_PROPERTIES_GAME_ID = "GameID";
    public static final String USER_PROPERTIES_CLIENT_SRC = "ClientSource";
    public static final String USER_PROPERTIES_CLIENT_VS = "ClientVersion";
    public static final String USER_PROPERTIES_SNS = "SNS";
    public static final String USER_PROPERTIES_PURCHASER = "Purchaser";
    public static final String USER_PROPERTIES_LEVEL = "Level";

    public static FirebaseAnalytics firebaseAnalytics;
    public static Activity activity;

    public static void onCreate(Activity act) {
        activity = act;
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * The amount goes in twice: as a float under lom_value and as a double under Firebase's
     * standard VALUE parameter, so 4.99f becomes 4.989999771118164 in the second. The user is then
     * marked as a purchaser.
     */
    public static void logLOMSuccess(String packageId, String currency, float value) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(EVENT_LOM_SUCCESS_PARAM_PACKAGE_ID, packageId);
                bundle.putFloat(EVENT_LOM_SUCCESS_PARAM_VALUE, value);
                bundle.putString(EVENT_LOM_SUCCESS_PARAM_CURR, currency);
                bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
                firebaseAnalytics.logEvent(EVENT_LOM_SUCCESS, bundle);
                logPurchaser();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same layout as logLOMSuccess with the iap_ keys: a float amount, a standard double VALUE,
     * then the purchaser mark.
     */
    public static void logIAPSuccess(String packageId, String currency, float value) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(EVENT_IAP_SUCCESS_PARAM_PACKAGE_ID, packageId);
                bundle.putFloat(EVENT_IAP_SUCCESS_PARAM_VALUE, value);
                bundle.putString(EVENT_IAP_SUCCESS_PARAM_CURR, currency);
                bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
                firebaseAnalytics.logEvent(EVENT_IAP_SUCCESS, bundle);
                logPurchaser();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The code is stored as its decimal text, so 2 becomes "2".
     */
    public static void logSNS(int sns) {
        try {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_SNS, Integer.toString(sns));
            }
        } catch (Exception e) {

        }
    }

    public static void logPurchaser() {
        try {
            if (firebaseAnalytics != null) {
                // Always writes "true"; only updateUserProperties, given purchaser false, writes
                // "false".
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_PURCHASER, Boolean.toString(true));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Failure and login events carry an empty bundle; only the event name is recorded.
     */
    public static void logIAPPurchaseFail() {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent(EVENT_IAP_FAIL, bundle);
            }
        } catch (Exception e) {

        }
    }

    public static void logLOMFail() {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent(EVENT_LOM_FAIL, bundle);
            }
        } catch (Exception e) {

        }
    }

    public static void logLoginWithFacebook() {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent(EVENT_LOGIN_WITH_FACEBOOK, bundle);
            }
        } catch (Exception e) {

        }
    }

    public static void logLoginWithGuest() {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent(EVENT_LOGIN_WITH_GUEST, bundle);
            }
        } catch (Exception e) {

        }
    }

    public static void logConnectFacebook() {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent(EVENT_CONNECT_WITH_FACEBOOK, bundle);
            }
        } catch (Exception e) {

        }
    }

    public static void logLevel(int level) {
        try {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_LEVEL, Integer.toString(level));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Writes all six properties in one pass; passing purchaser false here replaces an earlier
     * "true".
     */
    public static void updateUserProperties(String GameID, String ClientSource, String ClientVersion, int sns, int level, boolean purchaser) {
        try {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_GAME_ID, GameID);
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_CLIENT_SRC, ClientSource);
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_CLIENT_VS, ClientVersion);
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_SNS, Integer.toString(sns));
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_PURCHASER, Boolean.toString(purchaser));
                firebaseAnalytics.setUserProperty(USER_PROPERTIES_LEVEL, Integer.toString(level));
            }
        } catch (Exception e) {

        }
    }


    /**
     * The count is stored as an int under friends_count and as a double under the standard VALUE
     * parameter.
     */
    public static void logInviteFBFriends(int friends_count) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(EVENT_INVITE_FB_FRIENDS_COUNT, friends_count);
                bundle.putDouble(FirebaseAnalytics.Param.VALUE, friends_count);
                firebaseAnalytics.logEvent(EVENT_INVITE_FB_FRIENDS, bundle);
            }
        } catch (Exception e) {

        }
    }


    /**
     * A result of -1, 0 or 1 maps to LOSE, DRAW or WIN; any other value sends an empty string. Two
     * events are logged: bot_join with type and result, and one named per type, so type "easy"
     * with result 1 logs bot_join_easy with bot_result WIN.
     */
    public static void logBotJoinPvp(String type, int result) {
        try {
            if (firebaseAnalytics != null) {
                String resultStr = "";
                switch (result) {
                    case -1:
                        resultStr = "LOSE";
                        break;
                    case 0:
                        resultStr = "DRAW";
                        break;
                    case 1:
                        resultStr = "WIN";
                        break;
                }

                Bundle bundle = new Bundle();
                bundle.putString(EVENT_BOT_TYPE, type);
                bundle.putString(EVENT_BOT_RESULT, resultStr);
                firebaseAnalytics.logEvent(EVENT_BOT_JOIN, bundle);

                Bundle botDetail = new Bundle();
                botDetail.putString(EVENT_BOT_RESULT, resultStr);
                firebaseAnalytics.logEvent(EVENT_BOT_JOIN + "_" + type, botDetail);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unlike the other methods it does not test firebaseAnalytics; any exception, such as one from
     * a call before onCreate, is caught and dropped.
     */
    public static void trackInGameEvent(String eventName, String param, int value) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt(param, value);
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {

        }
    }
}
