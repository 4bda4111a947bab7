/*
 * Collects app and device attributes when the object is built, then gets and caches ids issued by
 * the server: an SDK id with its private key, a device id and an ads device id. Each id comes from
 * a POST request run on one background HandlerThread. The constructor fills the attribute fields
 * on the caller thread and marks the object initialized, then posts a load message. Every
 * generation goes through sendMessage, so the network work runs one message at a time on the same
 * looper. Getters answer from storage while an id is unexpired, otherwise queue generation and
 * return null; a device id chains into the ads id, and a server version change expires both.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so the background handler created in sendMessage hands each ACT_
 * message to handleMessage.
 */
public class BaseAppInfo implements  Handler.Callback{

    /**
     * IMEI from TelephonyManager when READ_PHONE_STATE is granted, else the advertising id, else
     * "unknown"; set only in prepareDeviceInfo.
     */
    private String dId;
    private String aId; // android id
    private String ser; // serial
    private String mod; // model
    private String adId;

    private String pkg; // the current package name
    private String pl; // the current platform name

    /**
     * Width and height joined by "x", e.g. "1080x1920".
     */
    private String ss; // screen size
    private String avc;
    /**
     * String form of storage.ispreInstalled(), sent as was_ins.
     */
    private String was_ins;

    private String ins_pkg;
    /**
     * Install referrer read from the "zacCookie" shared preferences in generateSDKId, so it stays
     * null in tracking data until an SDK id request has run.
     */
    private String ref;
    private String ins_dte;
    private String fst_ins_dte;
    private String lst_ins_dte;
    /**
     * Time in milliseconds when this object was constructed, not a stored first-run time.
     */
    private String fst_run_dte;

    /**
     * SIM operator code, or "unknown" without phone-state permission.
     */
    private String mno;

    private String osv; //os version

    String appID;

    private String an; //app's name
    private String av; //app's version

    private String mac; 

    /**
     * Connection type; refreshed on every prepareTrackingData call.
     */
    private String conn; 

    /**
     * Every requested manifest permission followed by ";", e.g.
     * "android.permission.INTERNET;android.permission.ACCESS_FINE_LOCATION;".
     */
    private String ap; // permission

    /**
     * Last known network-provider latitude and longitude; they stay null unless a location
     * permission is requested and a location is available.
     */
    private String lat; 
    private String lng; 

    /**
     * Callback for id lookups; getDeviceId4Ads(listener) passes null when no central device id is
     * stored yet.
     */
    public interface GetInfoListener {
        void onGetDeviceIdComplete(String deviceId);
    }

    /**
     * Listeners waiting for a generated id; each is removed once notified, while null entries are
     * skipped and stay in the list.
     */
    List<GetInfoListener> infoListeners;
    List<GetInfoListener> infoListeners4Ads;

    private Context context;

    private BaseAppInfoStorage storage;

    /**
     * Set true at the end of pre_initLoad; until then both validity checks report false and the
     * getters queue nothing.
     */
    private boolean isInitialized = false;
    /**
     * Set true inside the matching generate method and reset at its end, so get calls made while
     * one runs do not queue another generation.
     */
    private boolean isGeneratingDeviceId = false;
    private boolean isSubmitingOauthStat = false;
    private boolean isGeneratingSDKId = false;
    private boolean isGeneratingDeviceId4Ads = false;

    /**
     * Message codes for handleMessage; the shared 1<<14 base gives the values 16384 to 16387.
     */
    private static final int ACT_LOAD = 1<<14;
    private static final int ACT_GEN = 1<<14 | 1;
    private static final int ACT_GEN_SDK_ID = 1<<14 | 2;
    private static final int ACT_GEN_DEVICE_ID_4ADS = 1<<14 | 3;

    /**
     * Replaced by a new AppTracker on every ACT_LOAD, including the ones posted by generateSDKID.
     */
    public AppTracker tracker;

    /**
     * Order matters: pre_initLoad runs on the caller thread and sets isInitialized before ACT_LOAD
     * is posted, so the getters called during loading can queue generation.
     */
    public BaseAppInfo(Context applicationContext, BaseAppInfoStorage storage, String appID) {
        this.storage = storage;
        context = applicationContext;
        this.appID = appID;
        
        infoListeners = Collections.synchronizedList(new ArrayList<GetInfoListener>());
        infoListeners4Ads = Collections.synchronizedList(new ArrayList<GetInfoListener>());

        fst_run_dte = String.valueOf(System.currentTimeMillis());

        pre_initLoad();

        sendMessage(ACT_LOAD);
    }
    public String getSDKId()
    {
        return storage.getSDKId();
    }
    
    /**
     * Returns the stored key, or null after queuing one SDK-id generation; isGeneratingSDKId stops
     * repeated calls from posting more ACT_GEN_SDK_ID messages until generateSDKId finishes.
     */
    public String getPrivateKey()
    {
        String privateKey = storage.getPrivateKey();
        if( !TextUtils.isEmpty(privateKey)) {
            return privateKey;
        } else {
            if(!isGeneratingSDKId) {
                isGeneratingSDKId = true;
                sendMessage(ACT_GEN_SDK_ID);
            }
        }
        return null;
    }

    /**
     * Never blocks: returns the stored id while it is valid, otherwise posts ACT_GEN if
     * initialized and no generation is running, and returns null.
     */
    public String getDeviceId() {
        if(isDeviceIdValid()) {
            return storage.getDeviceId();
        } else if(this.isInitialized && !isGeneratingDeviceId) {
            sendMessage(ACT_GEN);
        }

        return null;
    }
    
    public void generateSDKID()
    {
        // clear the stored sdkId and reload, which regenerates it
        storage.setSDKId("", "");
        sendMessage(ACT_LOAD);
    }

    /**
     * Calls the listener at once when the stored id is valid; otherwise queues it in infoListeners
     * for generateDeviceId to call on success, so a failed generation leaves it uncalled.
     */
    public String getDeviceId(GetInfoListener listener) {
        if(isDeviceIdValid()) {
            if(listener != null) {
                listener.onGetDeviceIdComplete(storage.getDeviceId());
            }
            return storage.getDeviceId();
        } else {
            // Null listeners are added as well; the notify loop in generateDeviceId skips them.
            if(infoListeners != null) {
                infoListeners.add(listener);
            }
            if(this.isInitialized && !isGeneratingDeviceId) {
                sendMessage(ACT_GEN);
            }
            return null;
        }
    }

    /**
     * Minimal device identity, sent as the "device" parameter of both the SDK-id and the device-id
     * requests.
     */
    public JSONObject prepareDeviceIdData() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("dId", this.dId);
            obj.put("aId", this.aId);
            obj.put("ser", this.ser);
            obj.put("mod", this.mod);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Builds the full tracking payload from cached fields plus live storage values; an exception
     * stops the filling, so the returned object holds only the keys put before it.
     */
    public JSONObject prepareTrackingData() {
        JSONObject obj = new JSONObject();
        try {
            this.conn = Utils.getConnectionType(this.context);
            
            obj.put("pkg", this.pkg);
            obj.put("pl", this.pl);
            obj.put("osv", this.osv);
            obj.put("sdkv", storage.getSDKVersion());
            obj.put("an", this.an);  //app name
            obj.put("av", this.av);
            obj.put("dId", this.dId);
            obj.put("aId", this.aId);
            obj.put("ser", this.ser);
            obj.put("mod", this.mod);
            obj.put("ss", this.ss);
            obj.put("mac", this.mac);
            obj.put("conn", this.conn);
            obj.put("mno", this.mno); // sim operator
            // The stored server device id as it is at call time, which can be empty before the
            // first generation.
            obj.put("sId", storage.getDeviceId());
            obj.put("adId", this.adId);
            obj.put("ins_pkg", this.ins_pkg);
            obj.put("ref", this.ref);
            obj.put("ins_dte", this.ins_dte);
            obj.put("fst_ins_dte", this.fst_ins_dte);
            obj.put("lst_ins_dte", this.lst_ins_dte);
            obj.put("fst_run_dte", this.fst_run_dte);
            obj.put("dist_src", storage.getDistributionSource());

            obj.put("ts", String.valueOf(new Date().getTime()));

            //static info
            obj.put("brd", Build.BRAND);
            obj.put("dev", Build.DEVICE);
            obj.put("prd", Build.PRODUCT);
            obj.put("adk_ver", Build.VERSION.SDK_INT);
            obj.put("mnft", Build.MANUFACTURER);
            obj.put("dev_type", Build.TYPE);

            obj.put("avc", avc);
            obj.put("was_ins", was_ins);
            obj.put("lang", Locale.getDefault().toString());
            obj.put("tz", TimeZone.getDefault().getDisplayName(Locale.getDefault()));
            obj.put("lat", this.lat);
            obj.put("lng", this.lng);
            obj.put("dpi", context.getResources().getDisplayMetrics().density);
            obj.put("lc", storage.getLoginChannel());
            obj.put("utm_src", storage.getAppUTMSource());

            obj.put("ap", this.ap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Valid means initialized, a non-empty id, and an expiry still after now; getVersionConfig
     * sets the expiry to -1 to make this false.
     */
    private boolean isDeviceIdValid() {
        if(this.isInitialized == false) return false;

        String dId = storage.getDeviceId();
        long dIdExpiredTime = storage.getDeviceIdExpiredTime();

        if(dIdExpiredTime > System.currentTimeMillis() && !dId.equals("")) {
            return true;
        }
        return false;
    }

    // name of the current process, or "" if it cannot be found
    public static String getCurrentProcessName(Context context) {
        try {
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            int myPid = android.os.Process.myPid();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = manager.getRunningAppProcesses().iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo processInfo = iterator.next();
                if(processInfo.pid == myPid) {
                    return processInfo.processName;
                }
            }
        } catch(Exception e) {
        }
        return "";
    }
    
    HandlerThread thread;
    Handler handler; 
    
    /**
     * Synchronized so concurrent first callers create only one HandlerThread and Handler; later
     * messages reuse that thread and run in posting order.
     */
    private synchronized void sendMessage(int msgVal){
        if(handler == null){
            // The second argument is the thread priority; the process name is appended to the
            // thread name.
            thread = new HandlerThread("zdt-device-tracker" + getCurrentProcessName(context), 5);
            thread.start();
            handler = new Handler(thread.getLooper(), this); 
        }
        
        Message msg = handler.obtainMessage(msgVal);
        if(msg != null){
            handler.sendMessage(msg);
        }
    }
    
     @Override 
     public boolean handleMessage(Message msg) { 
         switch (msg.what) { 
             case ACT_LOAD: 
                 // loadDeviceId may post ACT_GEN or ACT_GEN_DEVICE_ID_4ADS; those wait until this
                 // message finishes, so they run after the SDK id below has been loaded or
                 // generated.
                 loadDeviceId();
                 loadSDKId();
                 // check if SDKId invalid, generate again
                 String sdkId = storage.getSDKId();
                 String privateKey = storage.getPrivateKey();
                 if(TextUtils.isEmpty(sdkId)||TextUtils.isEmpty(privateKey)){
                     // Called directly rather than posted, so the SDK-id request finishes before
                     // any queued device-id request reads getSDKId.
                     generateSDKId();
                 }
                 tracker = new AppTracker(this.context, storage, appID, this);
                 if(AppTracker.NEW_API_APPTRACKER) {
                     getVersionConfig(null);
                 }
                 return true; 
             case ACT_GEN: 
                 generateDeviceId();
                 return true; 
             case ACT_GEN_SDK_ID: 
                 generateSDKId();
                 return true; 
             case ACT_GEN_DEVICE_ID_4ADS: 
                 generateDeviceId4Ads();
                 return true; 
             default: {
                 return false; 
             } 
         }
     } 
    
    private void loadSDKId(){
        storage.loadSDKId();
    }

    /**
     * Runs in the constructor; both stored ids and the device attributes are loaded before
     * isInitialized becomes true.
     */
    private void pre_initLoad() {
        storage.loadDeviceId();
        storage.loadDeviceId4Ads();

        prepareDeviceInfo(); // load info
        
        isInitialized = true;
    }

    /**
     * Each getter queues generation only when its stored id is invalid; the ads getter also needs
     * a stored central device id.
     */
    private void loadDeviceId() {
        getDeviceId();
        getDeviceId4Ads();
    }
    
    public String getAn() {
        return an;
    }
    public String getAv() {
        return av;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void prepareDeviceInfo() {
        try {
            PackageManager pkgMgr = context.getPackageManager();
            String pkgName = context.getPackageName();
            ApplicationInfo appinfo = pkgMgr.getApplicationInfo(pkgName,  0); 
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(pkgName, 0);

            this.pkg = pkgName;
            this.pl = "android";
            this.osv = android.os.Build.VERSION.RELEASE;
            // The app label is URL-encoded as UTF-8, so "My App" is stored as "My+App".
            this.an = URLEncoder.encode(String.valueOf(appinfo.loadLabel(pkgMgr)),"UTF-8");
            this.av = pkgInfo.versionName;
            this.aId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                this.ser = Build.SERIAL;
            }

            this.mod = Build.MODEL;

            // device specific info
            WindowManager mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = mWinMgr.getDefaultDisplay();
            // getSize needs API 13; older versions use the older width and height calls.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                Point size = new Point();
                display.getSize(size);
                this.ss = size.x + "x" +size.y;
            } else {
                this.ss = "" + display.getWidth() + "x" + display.getHeight();
            }
            
            // WLAN_MAC
            this.mac = Utils.getWLANMACAddress(context);
            //conn
            this.conn = Utils.getConnectionType(context);

            this.adId = Utils.getAdvertiseID(context);
            this.ins_pkg = pkgMgr.getInstallerPackageName(context.getPackageName());
            // firstInstallTime and lastUpdateTime exist from API 9, so earlier versions send empty
            // strings; ins_dte and fst_ins_dte hold the same value.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                this.ins_dte =  String.valueOf(pkgInfo.firstInstallTime);
                this.fst_ins_dte =  String.valueOf(pkgInfo.firstInstallTime);
                this.lst_ins_dte =  String.valueOf(pkgInfo.lastUpdateTime);
            } else {
                this.ins_dte = "";
                this.fst_ins_dte = "";
                this.lst_ins_dte = "";
            }

            this.avc = String.valueOf(pkgInfo.versionCode);
            this.was_ins = String.valueOf(storage.ispreInstalled());

            this.ap = ""; // permission

            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < pi.requestedPermissions.length; i++) 
            {
                this.ap += pi.requestedPermissions[i] + ";";
                // Location is read when either location permission is requested in the manifest;
                // errors there, such as a denied permission, are swallowed so the permission loop
                // goes on.
                if (pi.requestedPermissions[i].equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION") || pi.requestedPermissions[i].equalsIgnoreCase("android.permission.ACCESS_COARSE_LOCATION")) {
                    try {
                        LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        if (locMgr != null) {
                            Location location = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                this.lat = String.valueOf(location.getLatitude());
                                this.lng = String.valueOf(location.getLongitude());
                            }
                        }
                        
                    } catch (Exception e) {}
                }
            }
            // device id
            if (ZPermissionManager.isPermissionGranted(context, android.Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 

                this.dId = telMgr.getDeviceId();
                this.mno = telMgr.getSimOperator();
            } else {
                // Without phone-state permission the advertising id is used as dId.
                this.dId = this.adId; // replace by adId
                this.mno = "unknown";
            }

            // An empty or null id from either source becomes "unknown".
            if (TextUtils.isEmpty(this.dId)) {
                this.dId = "unknown";
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Posts app, platform and device details plus the stored referrer; on error 0 it stores the
     * returned sdkId and privateKey, with optString giving "" for a missing key. Failures are
     * logged, storage stays unchanged and the flag is reset either way.
     */
    private void generateSDKId() {
        this.isGeneratingSDKId = true;

        try {
            JSONObject device = prepareDeviceIdData();

            HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
                    "https://device-tracking.example/sdk/mobile/android");
            request.addParams("appId", appID);
            request.addParams("sdkv", storage.getSDKVersion());
            request.addParams("pl", "android");
            request.addParams("osv", osv);
            request.addParams("model", this.mod);
            request.addParams("screenSize", this.ss);
            request.addParams("device", device.toString());
            // Defaults to "" and is kept in ref so later tracking payloads carry it.
            this.ref = context.getSharedPreferences("zacCookie", Context.MODE_PRIVATE).getString("referrer","");
            request.addParams("ref", this.ref);
            Log.v("Referer generateSDKId: " + this.ref);

            JSONObject resp = request.getJSON();
            if(resp != null) {
                Log.v("gen sdk id response " + resp.toString());
                int error = resp.getInt("error");

                if(error == 0) {
                    JSONObject data = resp.getJSONObject("data");
                    String sdkId = data.optString("sdkId");
                    String privateKey = data.optString("privateKey");
                    storage.setSDKId(sdkId, privateKey);
                }
            }else{
                Log.v("gen sdk id resp null");
            }
        } catch(Exception e) {
            Log.e(e);
        }
        this.isGeneratingSDKId = false;
    }

    /**
     * Sends the signed device and tracking payloads with the OAuth code and SDK id; on error 0 it
     * stores the id with an absolute expiry, notifies waiting listeners and moves on to the ads
     * id.
     */
    private void generateDeviceId() {
        this.isGeneratingDeviceId = true;
        try {
            JSONObject device = prepareDeviceIdData();
            JSONObject tracking = prepareTrackingData();
            Date ts = new Date();
            String appId = this.appID;
            String oauthCode = storage.getOAuthCode();
            String sdkId = getSDKId();
            if (sdkId == null) {
                sdkId = "";
            }
            String trackingStr = tracking.toString();
            String pl = "android";

            // params and values are paired by index for the signature, so a new request field
            // needs the same position in both arrays and a matching addParams call.
            String params[] = {"pl", "appId", "oauthCode", "device", "data", "ts", "sdkId"};
            String values[] = {pl, appId, oauthCode, device.toString(), trackingStr, ""+ts.getTime(), sdkId};
            String requestPath = Constant.API_HARDWARE_ID_URL;

            long startTime = System.currentTimeMillis();
            String sig = Utils.getSignature("https://device-tracking.example", requestPath, params, values, "YOUR_SIGNATURE_SECRET");
            Log.v("devtracker", "sig: " +sig);
            HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
                    "https://device-tracking.example" + requestPath);
            request.addParams("pl", pl);
            request.addParams("appId", appId);
            request.addParams("oauthCode", oauthCode);
            request.addParams("device", device.toString());
            request.addParams("data", trackingStr);
            request.addParams("ts", ""+ts.getTime());
            request.addParams("sig", sig);
            request.addParams("sdkId", sdkId);

            JSONObject resp = request.getJSON();
            if (resp != null) {
                int error = resp.getInt("error");

                if (error == 0) {

                    JSONObject data = resp.getJSONObject("data");
                    String deviceId = data.optString("deviceId");
                    long expireTime = data.optLong("expiredTime");

                    long now = System.currentTimeMillis();
                    // The server value is treated as a duration: expiredTime 86400000 returned at
                    // time T gives a stored expiry of T+86400000, the absolute time
                    // isDeviceIdValid compares with.
                    expireTime += now;
                    long generateIdTime = (System.currentTimeMillis() - startTime)/100;
                    storage.setDeviceId(deviceId, expireTime);
                    now = System.currentTimeMillis();

                    if(infoListeners != null) {
                        // Iterating a synchronizedList requires holding its lock, which also keeps
                        // adds from other threads out while notified listeners are removed.
                        synchronized (infoListeners) {
                            for(Iterator<GetInfoListener> itr = infoListeners.iterator(); itr.hasNext();) {
                                GetInfoListener listener = itr.next();

                                if(listener != null) {
                                    listener.onGetDeviceIdComplete(deviceId);
                                    itr.remove();
                                }
                            }
                        }
                    }
                    
                    // With a device id now stored, this queues ads-id generation if no valid ads
                    // id exists.
                    getDeviceId4Ads();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        this.isGeneratingDeviceId = false;
    }
    


    /**
     * Signs only pl, data and ts; on error 0 it stores zaId with an absolute expiry worked out as
     * in generateDeviceId, then notifies and removes the waiting ads listeners.
     */
    private void generateDeviceId4Ads() {
        this.isGeneratingDeviceId4Ads = true;
        try {
            Date ts = new Date();

            // prepareTrackingData4Ads calls getDeviceId, which can queue another ACT_GEN if the
            // stored device id has expired.
            JSONObject tracking = prepareTrackingData4Ads();

            String trackingStr = tracking.toString();
            String pl = "android";
            String params[] = {"pl", "data", "ts"};
            String values[] = {pl, trackingStr, "" + ts.getTime()};
            String requestPath = Constant.API_DEVICE_ID_4ADS;

            String sig = Utils.getSignature("https://device-tracking.example", requestPath, params, values, "YOUR_SIGNATURE_SECRET");

            Log.i("debuglog", "sig: " +sig);
            HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
                    "https://device-tracking.example" + requestPath);
            request.addParams("pl", pl);
            request.addParams("data", trackingStr);
            request.addParams("ts", ""+ts.getTime());
            request.addParams("sig", sig);

            Log.i("debuglog", "gen device id 4Ads url: %s ", "https://device-tracking.example" + requestPath);
            Log.i("debuglog", "gen device id 4Ads data: %s ", trackingStr);
            JSONObject resp = request.getJSON();
            if (resp != null) {
                Log.i("debuglog", "gen device id 4Ads response " + resp.toString());
                int error = resp.getInt("error");

                if (error == 0) {

                    JSONObject data = resp.getJSONObject("data");
                    String deviceId = data.optString("zaId");
                    long expireTime = data.optLong("expiredTime");

                    long now = System.currentTimeMillis();
                    expireTime += now;

                    storage.setDeviceId4Ads(deviceId, expireTime);
                    if(infoListeners4Ads != null) {
                        synchronized (infoListeners4Ads) {
                            for(Iterator<GetInfoListener> itr = infoListeners4Ads.iterator(); itr.hasNext();) {
                                GetInfoListener listener = itr.next();
                                if(listener != null) {
                                    listener.onGetDeviceIdComplete(deviceId);
                                    itr.remove();
                                }
                            }
                        }
                    }
                }
            } else {
                Log.i("debuglog", "gen device id 4Ads resp null");
            }
        } catch (Exception e) {
            Log.i("debuglog", "gen device id 4Ads exception====");
            e.printStackTrace();
            Log.e(e);
        }
        this.isGeneratingDeviceId4Ads = false;
    }

    /**
     * Skips the request when all four values equal the stored ones (a null argument never matches)
     * or while a submission runs; otherwise posts on a new thread and reports through callback.
     */
    public void submitAppUserData(final String appUser, final String loginChannel, final String distributionSource, final String appUTMSource, final AppUserDataCallback callback) {
        if(storage.getAppUser().equals(appUser) && storage.getLoginChannel().equals(loginChannel) &&
                storage.getDistributionSource().equals(distributionSource) && storage.getAppUTMSource().equals(appUTMSource)) return;

        if(isSubmitingOauthStat) return;
        isSubmitingOauthStat = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
                            "https://device-tracking.example/oauth/mobile/android");
                    request.addParams("appId", appID);
                    request.addParams("pl", "android");
                    request.addParams("oauthCode", storage.getOAuthCode());
                    // Both getters may return null and queue generation; empty ids are left out of
                    // the request.
                    String zdId = getDeviceId();
                    if (!TextUtils.isEmpty(zdId)) {
                        request.addParams("zdId", zdId);
                    }

                    String sdkId = getSDKId();
                    if (!TextUtils.isEmpty(sdkId)) {
                        request.addParams("sdkId", sdkId);
                    }

                    request.addParams("appUser", appUser);
                    request.addParams("distrSrc", distributionSource);
                    request.addParams("loginChannel", loginChannel);
                    request.addParams("utmSrc", appUTMSource);

                    JSONObject resp = request.getJSON();
                    // A null response throws here and lands in the catch, which reports -1 and the
                    // exception text to the callback.
                    Log.d(resp.toString());
                    int error = resp.getInt("error");
                    String errorMsg = resp.getString("errorMsg");

                    // kept once the server has answered, so data it never got is sent again
                    storage.setDistributionSource(distributionSource);
                    storage.setLoginChannel(loginChannel);
                    storage.setAppUser(appUser);
                    storage.setAppUTMSource(appUTMSource);

                    if(callback != null) {
                        callback.onResult(error, errorMsg);
                    }

                } catch (Exception e) {
                    Log.e(e);
                    if(callback != null) {
                        callback.onResult(-1, String.valueOf(e));
                    }
                } finally {
                    // Reset in finally so a failed request does not block later submissions.
                    isSubmitingOauthStat = false;
                }
            }
        }).start();
    }

    /**
     * Same rule as isDeviceIdValid, applied to the ads id and its expiry.
     */
    private boolean isDeviceId4AdsValid() {
        if (this.isInitialized == false) return false;

        String dId = storage.getDeviceId4Ads();
        long dIdExpiredTime = storage.getDeviceId4AdsExpiredTime();

        if (dIdExpiredTime > System.currentTimeMillis() && !dId.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Queues ads-id generation only when a central device id is stored, since the ads payload
     * carries it as centralize_id.
     */
    public String getDeviceId4Ads() {
        if (isDeviceId4AdsValid()) {
            Log.v("device id 4Ads still valid " + storage.getDeviceId4Ads());
            return storage.getDeviceId4Ads();
        } else if (this.isInitialized && !isGeneratingDeviceId4Ads) {
            if(!TextUtils.isEmpty(storage.getDeviceId()))
                sendMessage(ACT_GEN_DEVICE_ID_4ADS);
        }

        return null;
    }
    /**
     * Before initialization it returns null without calling the listener; without a stored central
     * id the listener gets null at once, nothing is queued, and null listeners are never stored.
     */
    public String getDeviceId4Ads(GetInfoListener listener) {
        if (isDeviceId4AdsValid()) {
            Log.v("device id 4Ads still valid " + storage.getDeviceId4Ads());
            if(listener != null) {
                listener.onGetDeviceIdComplete(storage.getDeviceId4Ads());
            }
            return storage.getDeviceId4Ads();
        } else if (this.isInitialized) {
            if(TextUtils.isEmpty(storage.getDeviceId())) {
                if(listener != null) {
                    listener.onGetDeviceIdComplete(null);
                }
                return null;
            }
            if(infoListeners4Ads != null && listener != null) {
                infoListeners4Ads.add(listener);
            }
            if (!isGeneratingDeviceId4Ads)
                sendMessage(ACT_GEN_DEVICE_ID_4ADS);
        }

        return null;
    }

    /**
     * Payload for the ads id; null central and SDK ids are sent as "".
     */
    public JSONObject prepareTrackingData4Ads() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("ad_id", adId);
            obj.put("android_id", aId);
            obj.put("self_id", storage.getSelfId());
            obj.put("device_id", dId);
            String centralId = getDeviceId();
            obj.put("centralize_id", centralId == null?"":centralId);
            String sdkId = getSDKId();
            obj.put("sdk_id", sdkId == null?"":sdkId);
            obj.put("mac", this.mac);
            obj.put("ss", this.ss);
            obj.put("osv", this.osv);
            obj.put("sdkv", storage.getSDKVersion());
            //static info
            obj.put("brd", Build.BRAND);
            obj.put("dev", Build.DEVICE);
            obj.put("prd", Build.PRODUCT);
            obj.put("adk_ver", Build.VERSION.SDK_INT);
            obj.put("mod", Build.MODEL);
            obj.put("mnft", Build.MANUFACTURER);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                obj.put("ser", Build.SERIAL);
            }
            obj.put("dev_type", Build.TYPE);
            obj.put("dpi", context.getResources().getDisplayMetrics().density);
            obj.put("pkg", this.pkg);
            obj.put("av", this.av);
            obj.put("avc", avc);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
    

    /**
     * Falls back to Constant.VERSION when no storage was given.
     */
    public String getVersion(){
        return storage == null ? Constant.VERSION : storage.getSDKVersion();
    }
    public int getIsGuestCertificated(){
        return storage.getIsGuestCertificated();
    }
    public int getIsProtected(){
        return storage.getIsProtected();
    }
    public String getGuestDeviceId(){
        return storage.getGuestDeviceId();
    }
    public String getDistributionSource()
    {
        return storage.getDistributionSource();
    }
    public String getAppUser()
    {
        return storage.getAppUser();
    }
    public String getLoginChannel()
    {
        return storage.getLoginChannel();
    }
    
    /**
     * Receives one reset, then appended text lines describing the version comparison in
     * getVersionConfig.
     */
    public interface DataListener{
        public void onResetText();
        public void onAppendText(String value);
    }
    
    /**
     * Runs the request on the calling thread; ACT_LOAD calls it on the background thread with a
     * null listener.
     */
    public void getVersionConfig(DataListener listener)
    {
        
        try {
            if(listener != null)
                listener.onResetText();
            
            String sdkId = storage.getSDKId();
            String zdId = storage.getDeviceId();
            HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.GET,
                    "https://dev.device-tracking.example/appsv2/mobile/version");
            request.addParams("pl", "android");
            request.addParams("appId", this.appID);
            request.addParams("zdId", zdId);
            request.addParams("sdkId", sdkId);
            JSONObject resp = request.getJSON();
            if (resp != null) {
                Log.i("debuglog", "Get Version config : " + resp.toString());
                if(resp.has("data")){
                    JSONObject data = resp.getJSONObject("data");
                    if(data != null){
                        String sversion = data.getString("version");
                        if(sversion != null){
                            String cversion = storage.getVersionCheck();
                            Log.i("debuglog", "Server Version : "+sversion);
                            Log.i("debuglog", "Cached Version : " + cversion);
                            if(listener != null)
                            {
                                listener.onAppendText("\n CacheVersion: " + cversion);
                                listener.onAppendText("\n Server Version: " + sversion);
                            }

                            // A cached version that is null, empty or one character long, or that
                            // equals the server version after trimming, skips the reset; cached
                            // "1.2" with server "1.3" triggers it.
                            if(cversion == null || cversion.length() <=1 || cversion.trim().equals(sversion.trim())){
                                if(listener != null)
                                    listener.onAppendText("\n Cùng version, ko reset config !");
                            }else{
                                Log.i("debuglog", "RESET DETECTED --- reset config");
                                if(listener != null)
                                    listener.onAppendText("\n RESET DETECTED --- reset config successful");
                                // reset config
                                storage.setTrackingAppInstallExpireTime(0);
                                storage.setDeviceId(storage.getDeviceId(), -1);
                                storage.setDeviceId4Ads(storage.getDeviceId4Ads(), -1);
                            }
                            // Saved on every response that has a version, so the first response
                            // only seeds the cache and never resets.
                            storage.setVersionCheck(sversion);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
