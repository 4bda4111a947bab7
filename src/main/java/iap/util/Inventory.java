package iap.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What a query found: the verified purchases the user owns and the details of the products asked for.
 */
public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();
    /** sku -> the details JSON the billing service gave */
    final Map<String, String> mSkuMap = new LinkedHashMap<String, String>();

    List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /**
     * {"purchases":[{"itemType":"inapp","originalJson":"...","signature":"..."}, ...],
     * "skuDetails":[details JSON, ...]}; the purchase data stays a string, as it was signed.
     */
    public String toJsonString() {
        StringBuilder json = new StringBuilder("{\"purchases\":[");
        String sep = "";
        for (Purchase p : mPurchaseMap.values()) {
            json.append(sep).append("{\"itemType\":").append(JSONObject.quote(p.mItemType))
                    .append(",\"originalJson\":").append(JSONObject.quote(p.mOriginalJson))
                    .append(",\"signature\":").append(JSONObject.quote(p.mSignature)).append('}');
            sep = ",";
        }
        json.append("],\"skuDetails\":[");
        sep = "";
        for (String details : mSkuMap.values()) {
            json.append(sep).append(details);
            sep = ",";
        }
        return json.append("]}").toString();
    }
}
