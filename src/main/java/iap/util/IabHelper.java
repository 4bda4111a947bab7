/*
 * Drives billing for in-app products through the bound billing service. startSetup binds the
 * service and checks support; after that, launchPurchaseFlow, queryInventoryAsync and consumeAsync
 * each run as the one operation allowed at a time. flagStartAsync claims that single slot and
 * throws IabAsyncInProgressException when it is taken. The slot is freed by handleActivityResult
 * for purchases, by finishAsync for queries and consumes, or directly when a purchase can't start.
 * Before setup succeeds, while the service is disconnected, or after dispose, each operation
 * reports IABHELPER_NOT_SET_UP to its listener at once. A purchase is reported as successful only
 * when Security.verifyPurchase approves its signature.
 */
package iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's in-app billing helper: binds Google Play's billing service (AIDL, API version 3,
 * in-app products) and runs one operation at a time against it. Every purchase it receives, from
 * the purchase screen or from the owned items, must carry a signature the app's public key
 * verifies. Listeners are called on the main thread.
 */
public class IabHelper {
    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own error codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's codes count down from -1001 in step with HELPER_DESC. getResponseDesc reads
     * index -1001 - code, so -1003 gives index 2, the verification message.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1006;
    public static final int IABHELPER_NOT_SET_UP = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Sent with every service call; setup succeeds only when the service supports this version for
     * in-app items.
     */
    static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";
    /**
     * Indexed by service response code; for example, code 7 gives "Item already owned".
     */
    private static final String[] RESPONSE_DESC = ("OK/User canceled/Service unavailable/"
            + "Billing unavailable/Item unavailable/Developer error/Error/Item already owned/"
            + "Item not owned").split("/");
    private static final String[] HELPER_DESC = ("Remote exception/Bad response/"
            + "Purchase signature verification failed/Send intent failed/"
            + "Unknown purchase response/Missing token/Billing not set up").split("/");

    Context mContext;
    String mSignatureBase64;
    /**
     * Null until the connection arrives, and again after a disconnect or dispose; isReady checks
     * it.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set only when the service answers OK to the support check; once true, startSetup refuses to
     * run again.
     */
    boolean mSetupDone;
    boolean mDisposed;
    /**
     * The single-operation slot. It is read and changed only under the object's lock, by
     * flagStartAsync and flagEndAsync.
     */
    boolean mAsyncInProgress;
    String mAsyncOperation = "";
    /**
     * The request code of the running purchase; handleActivityResult passes over results with any
     * other code.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Carries reports from the worker threads back to the main thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an operation starts while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the billing service and checks it supports in-app billing; the listener hears the outcome. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second call after a successful setup throws; after a failed setup mSetupDone stays
        // false, so the call is allowed again.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is dropped. mSetupDone stays true, but isReady turns false
                // until onServiceConnected runs again, and that reconnect also calls the setup
                // listener again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(),
                                ITEM_TYPE_INAPP);
                        // Any non-OK answer, such as 3 for billing unavailable, leaves the helper
                        // not set up and passes that code to the listener.
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, mSetupDone ? "Setup successful."
                                : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                                "RemoteException while setting up in-app billing.");
                    }
                }
                Log.d(TAG, "Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }
        };
        // Setting the package limits the bind to the com.android.vending package, so no other app
        // can answer this intent.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        boolean bound;
        try {
            // A SecurityException from bindService is treated the same as a false return.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // When binding fails, onServiceConnected never runs, so the listener is called here
        // instead, synchronously inside startSetup.
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the billing service; the helper can't be used afterwards. */
    public void dispose() {
        mSetupDone = false;
        // Unbinds only after a successful bind; mServiceConn is null before setup, after a failed
        // bind and after an earlier dispose.
        if (mServiceConn != null && mContext != null) mContext.unbindService(mServiceConn);
        // From here on, late connections and background reports are dropped, because
        // onServiceConnected and finishAsync both check this flag.
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the billing service's purchase screen for sku; its result comes back through
     * handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (!isReady()) {
            // When not ready, the listener hears the failure at once and no operation slot is
            // taken.
            listener.onIabPurchaseFinished(notSetUp(), null);
            return;
        }
        // The slot is claimed before any service call. handleActivityResult frees it when the
        // screen returns, or the failure path below frees it when the screen can't start.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // A non-OK code from the service wins even when an intent is present; for example, 7
            // (item already owned) fails here.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item");
            } else if (pendingIntent == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase screen for item");
            } else {
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The screen's result arrives in act's onActivityResult, which must hand it to
                // handleActivityResult; until then the slot stays taken.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path clears the listener and frees the slot before reporting, so the
        // listener may start a new operation.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's result: false when requestCode isn't the running purchase's.
     * A purchase succeeds only when its data and signature are there and the signature verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Unrelated results are returned as false untouched, so the host can pass every
        // onActivityResult here first.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared and the slot freed before reporting, so a repeated result is
        // ignored and the listener may start the next operation.
        mPurchaseListener = null;
        flagEndAsync();

        // A missing intent or missing extras count as OK here; the result code decides the outcome
        // below.
        int response = getResponseCodeFromBundle(data == null ? null : data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // There are four outcomes. RESULT_OK with code OK verifies the purchase. RESULT_OK with
        // another code reports that code. RESULT_CANCELED reports user-canceled (1) when the code
        // says OK, and the code otherwise. Any other result code gives
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // The purchase is parsed before verification, so the listener can get a Purchase
                // together with a failed result. A parse error leaves purchase null and gives
                // IABHELPER_BAD_RESPONSE.
                if (purchaseData != null) purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                result = Security.verifyPurchase(mSignatureBase64, purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Fetches owned purchases only, with no sku details.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the verified owned in-app purchases and, if querySkuDetails, the details of those and
     * of moreItemSkus, in a background thread. This app sells no subscriptions: moreSubsSkus is not
     * queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!isReady()) {
            listener.onQueryInventoryFinished(notSetUp(), null);
            return;
        }
        flagStartAsync("refresh inventory");
        // The service is captured on the calling thread, so a dispose while the worker runs
        // doesn't null it underneath; finishAsync then drops the report.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Sku details are fetched only when the owned purchases came back OK; a
                    // signature failure (-1003) also skips them.
                    int response = queryPurchases(service, packageName, inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, packageName, inv, moreItemSkus);
                    }
                    // inv goes to the listener in every case, holding whatever was collected
                    // before any failure.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /** Consumes an in-app purchase (by its purchase token) in a background thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        if (!isReady()) {
            listener.onConsumeFinished(purchase, notSetUp());
            return;
        }
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // A purchase without a token fails without calling the service.
                if (TextUtils.isEmpty(purchase.mToken)) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.mSku);
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, packageName, purchase.mToken);
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " : "Error consuming sku ") + purchase.mSku);
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    int queryPurchases(IInAppBillingService service, String packageName, Inventory inv)
            throws RemoteException, JSONException {
        // One bad signature doesn't stop the scan: valid purchases are still collected, and the
        // whole query then reports IABHELPER_VERIFICATION_FAILED.
        boolean verificationFailed = false;
        String continueToken = null;
        // Owned items come back in pages. Each page's continuation token asks for the next page,
        // and an empty or missing token ends the loop.
        do {
            Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < dataList.size(); i++) {
                // Both lists are read at the same index, so each signature is checked against its
                // own purchase data.
                if (Security.verifyPurchase(mSignatureBase64, dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i));
                    // Keyed by sku, so a later purchase with the same sku replaces an earlier one.
                    inv.mPurchaseMap.put(purchase.mSku, purchase);
                } else {
                    Log.w(TAG, "Owned purchase fails signature verification: " + dataList.get(i));
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(IInAppBillingService service, String packageName, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned skus come first, and extra skus that are already owned aren't added twice.
        ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // the service takes at most 20 skus a call
        for (int from = 0; from < skus.size(); from += 20) {
            Bundle query = new Bundle();
            // Skus go out in batches of 20; for example, 45 skus take three calls of 20, 20 and 5.
            query.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<String>(skus.subList(from, Math.min(from + 20, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
            int response = getResponseCodeFromBundle(details);
            // The first failing batch ends the query, and details from earlier batches stay in
            // inv.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list == null) return IABHELPER_BAD_RESPONSE;
            for (String json : list) {
                // Each entry is keyed by the productId inside its details JSON, and the raw JSON
                // string is stored as the value.
                inv.mSkuMap.put(new JSONObject(json).getString("productId"), json);
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The check and the claim happen under one lock, so two threads can't both take the slot.
        synchronized (this) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation (" + operation
                        + ") because another async operation (" + mAsyncOperation + ") is in progress.");
            }
            mAsyncOperation = operation;
            mAsyncInProgress = true;
        }
        Log.d(TAG, "Starting async operation: " + operation);
    }

    /** Marks the running operation as over, so another may start. */
    public synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /** On the main thread: ends the operation, then (unless disposed meanwhile) reports it. */
    void finishAsync(final Runnable report) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The slot is freed before the report runs, so the listener may start the next
                // operation; after dispose the slot is still freed, but nothing is reported.
                flagEndAsync();
                if (!mDisposed) report.run();
            }
        });
    }

    boolean isReady() {
        // Ready means setup succeeded, dispose hasn't run and the service is currently connected.
        return mSetupDone && !mDisposed && mService != null;
    }

    static IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
    }

    /** RESPONSE_CODE of a service answer (Integer or Long); absent means OK. */
    static int getResponseCodeFromBundle(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Long) return (int) (long) (Long) o;
        // Any other type is logged and reported as IABHELPER_BAD_RESPONSE (-1002).
        Log.e(TAG, "Unexpected type for RESPONSE_CODE: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESC.length) return RESPONSE_DESC[code];
        // For example, -1005 gives index 4, "Unknown purchase response". Codes above 8, from -1 to
        // -1000, or below -1007 all give "Unknown".
        if (code <= -1001 && code > -1001 - HELPER_DESC.length) return HELPER_DESC[-1001 - code];
        return "Unknown";
    }
}
