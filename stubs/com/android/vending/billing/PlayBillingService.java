/*
 * Stand-in for the Play Store's in-app billing service (the binder that answers
 * "com.android.vending.billing.InAppBillingService.BIND") and its purchase screen. It answers
 * unpaid: in-app billing (API 3) is supported, sku details exist only for products a caller put in
 * its catalogue, nobody owns anything, the purchase screen always returns RESULT_CANCELED with
 * RESPONSE_CODE 1 (user canceled), and consuming what it doesn't hold answers 8 (item not owned).
 * markPaid is for a test's own call; its purchase carries the signature of the key the caller
 * gives (or none), never one made with the app's key.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final String TAG = "PlayBillingService";
    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** purchase token -> {sku, purchase data, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private int screens;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    /** Puts an in-app product in the catalogue; returns its details JSON. */
    public String addProduct(String sku, String price, String title) throws JSONException {
        String json = new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", price).put("title", title).toString();
        catalogue.put(sku, json);
        return json;
    }

    /** A test's own call: records sku as bought; signs the purchase data with signer if given. */
    public String markPaid(String sku, String developerPayload, PrivateKey signer) throws Exception {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        String signature = "";
        if (signer != null) {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(signer);
            s.update(data.getBytes("UTF-8"));
            signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        }
        owned.put(token, new String[]{sku, data, signature});
        Log.d(TAG, "markPaid " + data);
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        Log.d(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type);
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        Log.d(TAG, "getSkuDetails " + packageName + " " + type + " " + skus);
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Log.d(TAG, "getBuyIntent " + packageName + " " + sku + " " + type + " " + developerPayload);
        Intent screen = new Intent().setClassName("com.android.vending", PurchaseScreen.class.getName())
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++screens, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Log.d(TAG, "getPurchases " + packageName + " " + type + " " + continuationToken);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Log.d(TAG, "consumePurchase " + packageName + " " + purchaseToken);
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** The purchase screen: nothing is paid, so it always answers "user canceled". */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            Log.d(TAG, "purchase screen for " + intent.getStringExtra("sku") + " payload "
                    + intent.getStringExtra("developerPayload") + ": not paid");
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }
}
