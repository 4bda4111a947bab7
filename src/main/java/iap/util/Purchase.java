/*
 * Holds one purchase as the billing service reported it: the item type, the raw purchase data
 * string and its signature stay unchanged, and the product id, developer payload and purchase
 * token are read from that data once, here. Inventory writes the raw fields back out.
 */
package iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service describes it: the purchase data JSON (INAPP_PURCHASE_DATA)
 * and the signature over it (INAPP_DATA_SIGNATURE).
 */
public class Purchase {
    final String mItemType;
    final String mOriginalJson;
    final String mSignature;
    final String mSku;
    final String mDeveloperPayload;
    final String mToken;

    /**
     * Malformed JSON throws here, so no Purchase is built from it; optString yields "" for a
     * missing key, never null.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
