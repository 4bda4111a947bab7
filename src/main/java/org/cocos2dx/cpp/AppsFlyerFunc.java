/*
 * Wraps the AppsFlyer SDK for the Cocos2d-x game. The constructor configures the SDK singleton,
 * registers an attribution listener and starts tracking. The instance methods build parameter maps
 * for purchase, level and custom events and send them all through trackEvent. When install
 * conversion data arrives, the listener turns seventeen values into a fixed-order list, logs them,
 * and stores the media source and campaign name in Cocos2dxHelper's key-value store. The static
 * s_Activity is set only by the constructor, so trackUninstall needs an instance to have been
 * created first.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AppsFlyerFunc {
	/**
	 * Set by the constructor; its application context is used for registering the listener and for
	 * every trackEvent call.
	 */
	Application mApplication = null;
	/**
	 * Static, so it is shared by all instances and a later constructor call replaces it;
	 * trackUninstall reads it.
	 */
	public static Activity s_Activity = null;
	
    /**
     * Passed to startTracking in the constructor as the SDK dev key.
     */
    private static final String APPFLYER_DEVKEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Keys looked up in the conversion map; the order in which the listener reads them fixes their
     * list indices 1 to 16.
     */
    private static final String APPFLYER_MEDIA_SOURCE_KEY = "media_source";
    private static final String APPFLYER_CAMPAIGN_NAME_KEY = "campaign";
    private static final String APPFLYER_COMPAIGN_ID_KEY = "campaign_id";
    private static final String APPFLYER_IS_FB_KEY = "is_fb";
    private static final String APPFLYER_ADGROUP_NAME_KEY = "adgroup";
    private static final String APPFLYER_ADGROUP_ID_KEY = "adgroup_id";
    private static final String APPFLYER_ADSET_NAME_KEY = "adset";
    private static final String APPFLYER_ADSET_ID_KEY = "adset_id";
    private static final String APPFLYER_AD_ID_KEY = "ad_id";
    private static final String APPFLYER_AF_SITEID_KEY = "af_siteid";
    private static final String APPFLYER_AF_SUB1_KEY = "af_sub1";
    private static final String APPFLYER_AF_SUB2_KEY = "af_sub2";
    private static final String APPFLYER_AF_SUB3_KEY = "af_sub3";
    private static final String APPFLYER_AF_SUB4_KEY = "af_sub4";
    private static final String APPFLYER_AF_SUB5_KEY = "af_sub5";
    private static final String APPFLYER_INSTALL_TIME_KEY = "install_time";
    
	/**
	 * Receives the SDK's attribution callbacks once registered in the constructor; only install
	 * conversion data is stored, and the other callbacks just log.
	 */
	AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // Logs every raw attribute first, including keys not covered by the constants
                // below.
                for (String attrName : conversionData.keySet()) {
                    Log.d("AppsFlyerTest", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
                
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded START");           	          	

                // Index 0 holds the AppsFlyer UID and indices 1 to 16 hold the key constants'
                // values in declaration order; the logging and storing below read these fixed
                // indices, so inserting a field shifts every later one.
                ArrayList dataStr = new ArrayList();
                
                // Reads the UID with AppActivity.s_Activity rather than this class's own
                // s_Activity field.
                String appUniqueUID = AppsFlyerLib.getInstance().getAppsFlyerUID(AppActivity.s_Activity);
                // A null or empty value becomes the literal string "null", so every slot is a
                // non-null string and the list always has 17 entries; for example, a missing
                // af_sub3 leaves index 13 as "null".
                if (appUniqueUID == null || appUniqueUID.equals("")) {
                	appUniqueUID = "null";
                }
                dataStr.add(appUniqueUID);

                String attrValue = conversionData.get(APPFLYER_MEDIA_SOURCE_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_CAMPAIGN_NAME_KEY);
                if (attrValue == null || attrValue.equals("")) {
                    attrValue = "null";
                }
                dataStr.add(attrValue);
                                
                attrValue = conversionData.get(APPFLYER_COMPAIGN_ID_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_IS_FB_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_ADGROUP_NAME_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_ADGROUP_ID_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_ADSET_NAME_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_ADSET_ID_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_AD_ID_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_AF_SITEID_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_AF_SUB1_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_AF_SUB2_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_AF_SUB3_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_AF_SUB4_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_AF_SUB5_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);
                
                attrValue = conversionData.get(APPFLYER_INSTALL_TIME_KEY);
                if (attrValue == null || attrValue.equals("")) {
                	attrValue = "null";
                }
                dataStr.add(attrValue);

                
                // Logs the normalized values by index, so each printed label must stay matched to
                // the order of the adds above.
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: appUniqueUID:" + appUniqueUID);
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: media_source = " + dataStr.get(1));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: campaign = " + dataStr.get(2));                
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: campaign_id = " + dataStr.get(3));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: is_fb = " + dataStr.get(4));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: adgroup = " + dataStr.get(5));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: adgroup_id = " + dataStr.get(6));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: adset = " + dataStr.get(7));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: adset_id = " + dataStr.get(8));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: ad_id = " + dataStr.get(9));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: af_siteid = " + dataStr.get(10));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: af_sub1 = " + dataStr.get(11));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: af_sub2 = " + dataStr.get(12));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: af_sub3 = " + dataStr.get(13));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: af_sub4 = " + dataStr.get(14));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: af_sub5 = " + dataStr.get(15));
                Log.d("AppsFlyerTest", "onInstallConversionDataLoaded: install_time = " + dataStr.get(16));
                
                // store media source and campaign name only when they were reported
                if ((!"null".equals(dataStr.get(1)) && !"".equals(dataStr.get(1)))) {
                	// Because absent values were turned into "null", a conversion without a media
                	// source leaves any value stored earlier untouched.
                	Cocos2dxHelper.setStringForKey(APPFLYER_MEDIA_SOURCE_KEY, (String)dataStr.get(1));
                }
                
                if ((!"null".equals(dataStr.get(2)) && !"".equals(dataStr.get(2)))) {
                	// Stored under "campaign_name", not under the "campaign" key the value was
                	// read from, so readers of the store must use this name.
                	Cocos2dxHelper.setStringForKey("campaign_name", (String)dataStr.get(2));
                }
            }
            
            @Override
            public void onInstallConversionFailure(String errorMessage) {
                // Failure is only logged; nothing is stored, so earlier stored values remain.
                Log.d("AppsFlyerTest", "onInstallConversionFailure error getting : " + errorMessage);
            }
            
            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyerTest", "onAttributionFailure error getting : " + errorMessage);
            }
            
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                // App-open attribution data is only logged, never stored.
                Log.d("AppsFlyerTest", "onAppOpenAttribution " + conversionData.toString());               
            }            
        };

	public static native void updateConversionInfo(String k, String v);

	/**
	 * Order matters here: Android ID settings are applied and the listener is registered before
	 * startTracking, so both are in place when tracking begins.
	 */
	public AppsFlyerFunc(Application app, Activity activity, String appUniqueUID, String pushID) {
		s_Activity = activity;
		mApplication = app;
		Log.d("AppsFlyerTest", "AppsFlyerFunc NEW - " + appUniqueUID);
		
	    AppsFlyerLib.getInstance().setCollectAndroidID(true);
	    // The caller's appUniqueUID is given to the SDK as the Android ID data; pushID is not used
	    // in this constructor.
	    AppsFlyerLib.getInstance().setAndroidIdData(appUniqueUID);
		
		// Sets the SDK-wide currency; trackEventPurchase also sends its own af_currency value per
		// event.
		AppsFlyerLib.getInstance().setCurrencyCode("USD");
		
		AppsFlyerLib.getInstance().registerConversionListener(mApplication.getApplicationContext(), conversionListener);
		AppsFlyerLib.getInstance().sendDeepLinkData(activity);
		AppsFlyerLib.getInstance().startTracking(mApplication, APPFLYER_DEVKEY);
	}
	
	public void setUserID(String userID) {
		// Forwards the ID unchanged to the SDK's customer user ID.
		AppsFlyerLib.getInstance().setCustomerUserId(userID);
	}

	/**
	 * Every event helper in this class ends here, sending the raw map with the application
	 * context.
	 */
	public void trackEvent(String eventName, Map values) {
		AppsFlyerLib.getInstance().trackEvent(mApplication.getApplicationContext(), eventName, values);
	}
	
	/**
	 * Sends a single-entry map; for example, ("x", "coins", 5) sends event "x" with {coins=5}, the
	 * int boxed to Integer.
	 */
	public void trackInGameEvent(String eventName, String parameter_1_name, int parameter_1_value) {
		Map eventValue = new HashMap();
		eventValue.put(parameter_1_name, parameter_1_value);
		this.trackEvent(eventName, eventValue);
	}
	
	/**
	 * The same price fills both af_price and af_revenue, and af_quantity is always 1; for example,
	 * 0.99 sends af_price=0.99, af_revenue=0.99, af_quantity=1. productName is sent under
	 * af_content_type.
	 */
	public void trackEventPurchase(String order_id, String productId, String productName, String currency, float purchased_price) {
		Map eventValue = new HashMap();
		eventValue.put("af_receipt_id", order_id);
		eventValue.put("af_content_id", productId);
		eventValue.put("af_content_type", productName);
		eventValue.put("af_currency", currency);
		eventValue.put("af_price", purchased_price);
		eventValue.put("af_revenue", purchased_price);
		eventValue.put("af_quantity", 1);

		this.trackEvent("af_purchase", eventValue);
	}
	
	/**
	 * Level and score are boxed as Integer values under af_level and af_score.
	 */
	public void trackEventAchievedLevel(int level, int score) {
		Map eventValue = new HashMap();
		eventValue.put("af_level", level);
		eventValue.put("af_score", score);
		this.trackEvent("af_level_achieved", eventValue);
	}
	
	/**
	 * Sends the event name with an empty parameter map.
	 */
	public void trackEventOpenedFromPushNotification() {
		HashMap eventValue = new HashMap();
		this.trackEvent("af_opened_from_push_notification", eventValue);
	}
	
	/**
	 * Static and reads s_Activity, so calling it before any AppsFlyerFunc has been constructed
	 * throws a NullPointerException.
	 */
	public static void trackUninstall(String token) {
		AppsFlyerLib.getInstance().updateServerUninstallToken(s_Activity.getApplicationContext(), token);
	}
}
