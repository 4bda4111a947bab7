/*
 * Bridges Google Play in-app billing to native code. Static methods start setup, purchases,
 * consumption and inventory or SKU detail queries through one shared IabHelper. Listener fields
 * turn each asynchronous result into a named callback, which is passed to nativeCallback on the UI
 * thread. initialize must run first, because it sets the activity and the helper that every other
 * method dereferences. Purchase results arrive only after onActivityResult hands the billing
 * activity's result to the helper, and the three values sent with onPurchase are the ones consume
 * expects back.
 */
package iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import iap.util.IabHelper;
import iap.util.IabResult;
import iap.util.Inventory;
import iap.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;

public class InAppPurchase {
    private static String TAG = "InAppPurchase";
    // The helper object
    private static IabHelper inAppPurchaseHelper;
    /**
     * Holds the inventory JSON between the billing callback and its delivery on the UI thread. An
     * empty string means nothing is queued, and the UI-thread runnable resets it to empty after
     * calling native code.
     */
    static String mCurrentInventory = "";
    /**
     * Single-slot buffer for SKU detail query results, used like mCurrentInventory and cleared
     * after onQuerySkuDetailsComplete is sent.
     */
    static String mCurrentSkuDetails = "";
    private static String publicKey = "";
    private static Activity mainActivity;
    /**
     * Request code passed to launchPurchaseFlow, so the activity result that onActivityResult
     * forwards must carry this same value for the helper to match it.
     */
    static final int RC_REQUEST = 10001;

	/**
	 * Starts the purchase UI for productId, and the outcome reaches mPurchaseFinishedListener. If
	 * another helper operation is running, the attempt is only logged and native code receives no
	 * callback at all.
	 */
	public static void buy(String productId, String developerPayload){
		try {
			inAppPurchaseHelper.launchPurchaseFlow(mainActivity, productId, RC_REQUEST,
					mPurchaseFinishedListener, developerPayload);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.d(TAG, "Error launching purchase flow. Another async operation in progress.");
		}
	}
	
	/**
	 * Rebuilds a Purchase from the values onPurchase sent and consumes it on the UI thread. The
	 * constructor takes the type first, unlike this method's parameters. A busy helper yields
	 * onFailedConsume with response -998, and a JSONException yields -999, both with a null
	 * product. Otherwise mConsumeFinishedListener reports the outcome.
	 */
	public static void consume(final String itemInfo, final String itemType, final  String signature){
		try {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Purchase pp = new Purchase(itemType, itemInfo, signature );
                        inAppPurchaseHelper.consumeAsync(pp, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.d(TAG, "Error consuming gas. Another async operation in progress.");
                        mainActivity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                InAppPurchase.call("onFailedConsume", new Object[]{"{\"result\":" + "{\"response\": -998, \"message\":\"Another async operation in progress \"}" + ", \"product\":null}"});
                            }
                        });
                    } catch (JSONException e) {
                        mainActivity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                InAppPurchase.call("onFailedConsume", new Object[]{"{\"result\":" + "{\"response\": -999, \"message\":\"Json Parse Error \"}" + ", \"product\":null}"});
                            }
                        });
                    }
                }
            });
		} catch (Exception e) {
            Log.i("IAP purchase", "consume error");
		}
	}
	
	/**
	 * Requests owned purchases on the UI thread, and the answer goes to mGotInventoryListener. Any
	 * exception thrown while starting the query is only logged, so native code then gets no
	 * callback.
	 */
	public static void queryInventory(){
        try {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
                    Log.d("queryInventory", "mainActivity.runOnUiThread 111"   );
					inAppPurchaseHelper.queryInventoryAsync(mGotInventoryListener);
                    Log.d("queryInventory", "end"   );

				} catch (Exception e) {
                    Log.d("queryInventory", "error : " + e.getMessage()   );
				}
			}
		});
        } catch (Exception e) {
            Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
            e.printStackTrace();
        }
	}
	
	/**
	 * Asks for details of the given SKUs along with owned items. A null array throws inside the
	 * runnable and is only logged, so no callback follows.
	 */
	public static void querySkuDetails(final String[] moreSkus) {
        try {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
                    Log.d("querySkuDetails", "mainActivity.runOnUiThread 111"   );
					List<String> additionalSkuList = new ArrayList<String>();

					for (String sku : moreSkus ) {
						additionalSkuList.add(sku);
					}
					
					// true requests SKU details, the list supplies the extra in-app item SKUs, and
					// null adds no subscription SKUs.
					inAppPurchaseHelper.queryInventoryAsync(true,
							additionalSkuList, null, mGotSkuDetailsListener);
                    Log.d("querySkuDetails", "end"   );

				} catch (Exception e) {
                    Log.d("querySkuDetails", "error : " + e.getMessage()   );
				}
			}
		});
        } catch (Exception e) {
            Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
            e.printStackTrace();
        }
	}
	
	/**
	 * get Public Key to check purchase receipt
	 * 
	 * @return public key String
	 */
	public static String getPublicKey() {
		return publicKey;
	}

	private static native void nativeCallback(String name, Object[] obj);
	
	/**
	 * Logs the first argument, so obj must hold at least one element; an empty array throws
	 * ArrayIndexOutOfBoundsException before nativeCallback runs. The listeners call this from the
	 * UI thread.
	 */
	public static void call(String str, Object[] obj){
        Log.i("IAP purchase", "callback str: " + str + " obj: " + obj[0]);
		nativeCallback(str, obj);
	}
	
	/**
	 * init service & setup check license, accord by public key
	 * 
	 * 
	 * @param publicKey
	 */
	public static void initialize(final String publicKey) {
        try {
        Log.i("IAP", "Initializing billing service");
		InAppPurchase.publicKey = publicKey;
		// The activity is taken from AppActivity's static field, so that activity must exist
		// before this runs. Every later runOnUiThread post goes through it.
		mainActivity = AppActivity.s_Activity;

    	// On a repeated call, the previous helper is disposed before being replaced, so the old
    	// instance is released before the new one is created.
    	if (inAppPurchaseHelper != null)
    	{
    		try{
    			inAppPurchaseHelper.dispose();
    		}catch(Exception e)
    		{
    			Log.d(TAG, "Error :" + e.getMessage());
    		}
    	}
    	
    	inAppPurchaseHelper = new IabHelper(mainActivity, publicKey);
		// Setup is asynchronous. Native code learns the outcome through onStarted with Success or
		// Failure, and buy, consume and the queries depend on a set-up helper.
		inAppPurchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InAppPurchase.call("onStarted", new Object[] { "Success" });
                            } catch (Exception e) {
                                Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InAppPurchase.call("onStarted", new Object[] { "Failure" });
                            } catch (Exception e) {
                                Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
                                e.printStackTrace();
                            }
                        }
                    });
                }

			}
		});
        } catch (Exception e) {
            Log.i("IAP", "failed when init IAP service,WTF may TRUNG QUOC!!");
        }
	}

    /**
     * Sends onQueryInventoryComplete with either the word Failure or the inventory JSON. It
     * returns silently if onDestroy has already nulled the helper.
     */
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (inAppPurchaseHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            InAppPurchase.call("onQueryInventoryComplete", new Object[]{"Failure"});
                        }
                });
                return;
            }

            Log.d(TAG, "Query inventory was successful. ["+mCurrentInventory+"]");
            Log.d(TAG, "Query inventory was successful. ["+mCurrentInventory.isEmpty()+"]");
            // A result that arrives while an earlier JSON is still queued is dropped without any
            // callback. For example, two quick queries can produce only one
            // onQueryInventoryComplete.
            if (!mCurrentInventory.isEmpty()){
                return ;
            }

            mCurrentInventory = inventory.toJsonString();
            Log.d(TAG, "Initial inventory query finished; enabling main UI:\n" + mCurrentInventory);
            mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "InAppPurchase.call onQueryInventoryComplete:\n" + mCurrentInventory);
                        InAppPurchase.call("onQueryInventoryComplete", new Object[]{mCurrentInventory});
                        mCurrentInventory = "";
                    }
            });

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

	/**
	 * Mirrors mGotInventoryListener for SKU detail queries, using onQuerySkuDetailsComplete and
	 * mCurrentSkuDetails instead.
	 */
	static IabHelper.QueryInventoryFinishedListener mGotSkuDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query SkuDetails finished.");
            
            // Have we been disposed of in the meantime? If so, quit.
            if (inAppPurchaseHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query SkuDetails: " + result);
            	mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		            	InAppPurchase.call("onQuerySkuDetailsComplete", new Object[]{"Failure"});
					}
            	});
                return;
            }

            Log.d(TAG, "Query SkuDetails was successful. ["+mCurrentSkuDetails+"]");
            Log.d(TAG, "Query SkuDetails was successful. ["+mCurrentSkuDetails.isEmpty()+"]");
            // As with inventory, a second result that arrives before the queued one is delivered
            // is discarded.
            if (!mCurrentSkuDetails.isEmpty()){
                return ;
            }

            mCurrentSkuDetails = inventory.toJsonString();
            Log.d(TAG, "Initial SkuDetails query finished; enabling main UI:\n" + mCurrentSkuDetails);
        	mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
	                Log.d(TAG, "InAppPurchase.call onSkuDetailsComplete:\n" + mCurrentSkuDetails);
	            	InAppPurchase.call("onQuerySkuDetailsComplete", new Object[]{mCurrentSkuDetails});
	            	mCurrentSkuDetails = "";
				}
        	});

            Log.d(TAG, "Initial SkuDetails query finished; enabling main UI.");
        }
    };
    
    /**
     * On failure, sends onFailedPurchase with JSON of the form {"result": ..., "product": ...},
     * where product is the original purchase JSON or null. On success, sends the original JSON,
     * item type and signature as three separate arguments, which is the input consume needs.
     */
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase){
        	if (result.isFailure()) {
        		mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						InAppPurchase.call("onFailedPurchase", new Object[]{
								"{\"result\":" + result.toJsonString() + ", "
							            + "\"product\":" + (purchase == null ? "null" : purchase.getOriginalJson()) + "}"});
					}
        		});
            }
            else {
            	mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						InAppPurchase.call("onPurchase", 
								new Object[]{purchase.getOriginalJson(), purchase.getItemType(), purchase.getSignature()});				
					}
        		});
            }
            // Clears the helper's in-progress flag so that the next buy, consume or query is not
            // rejected as concurrent. This is skipped once onDestroy has nulled the helper.
            if (inAppPurchaseHelper != null) inAppPurchaseHelper.flagEndAsync();
        }
    };
 // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On failure, sends onFailedConsume with the result JSON and the consumed purchase's
        // original JSON. On success, sends onConsume with that original JSON alone.
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            Log.d(TAG, "mConsumeFinishedListener");
            
            if (result.isFailure()) {
                Log.d(TAG, "mConsumeFinishedListener onFailedConsume");
        		mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		            	InAppPurchase.call("onFailedConsume", new Object[]{"{\"result\":" + result.toJsonString() + ", "
			            						+ "\"product\":" + purchase.getOriginalJson() + "}"});
					}
        		});
            }
            else {
                Log.d(TAG, "mConsumeFinishedListener onConsume");
        		mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
		            	InAppPurchase.call("onConsume", new Object[]{purchase.getOriginalJson()});
					}
        		});
            }
            // Clears the helper's busy flag, as the purchase listener does, so that later
            // operations can start.
            if (inAppPurchaseHelper != null) inAppPurchaseHelper.flagEndAsync();
        }
    };
    
    /** Reads the developer payload but accepts every purchase. */
    static boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

	/**
	 * An instance method acting on static state. It disposes and nulls the helper, after which the
	 * inventory listeners return early; initialize must run again before further billing calls.
	 */
	public void onDestroy() {
		if (inAppPurchaseHelper != null) {
			try{
				inAppPurchaseHelper.dispose();
			}catch(Exception e)
			{
				Log.d(TAG, "Error :" + e.getMessage());
	    	}
			inAppPurchaseHelper = null;
		}
	}
	
	/**
	 * set public key to check purchase receipt
	 * 
	 * @param publicKey
	 */
	public static void setPublicKey(String publicKey) {
		// Only changes the value that getPublicKey returns. The current helper keeps the key it
		// was built with in initialize.
		InAppPurchase.publicKey = publicKey;
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returns true when billing did not take the result, either because there is no helper or
    	// because handleActivityResult declined it. True therefore means the caller still has the
    	// result to handle.
    	if (inAppPurchaseHelper != null) return !inAppPurchaseHelper.handleActivityResult(requestCode, resultCode, data);
	    return true;
    }
}
