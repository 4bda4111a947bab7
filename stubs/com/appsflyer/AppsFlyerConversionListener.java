/*
 * Stand-in for AppsFlyer's conversion listener (AppsFlyer, an ad attribution service, is not part
 * of this project): what the attribution stand-in in AppsFlyerLib calls back.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
