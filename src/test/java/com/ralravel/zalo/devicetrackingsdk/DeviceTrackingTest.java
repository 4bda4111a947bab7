/*
 * Robolectric tests of the device-tracking flow. A test starts ZaloServer and the game, then takes
 * the BaseAppInfo the SDK built. Listener answers and submit results go into queues, which the
 * tests read with timeouts. Helpers read the SharedPreferences back (kept), pick logged server
 * requests (served) and wait for BaseAppInfo's handler thread to drain (settle). setUp clears the
 * game before each test, and tearDown stops the server after each one.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.ralravel.zalo.server.ZaloServer;
import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;

import game.Game;
import game.ZaloLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ZaloWrapper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTrackingTest {
    /**
     * The install-tracking endpoint. Each logged request to it counts as one tracked install.
     */
    private static final String TRACK = "https://tracking.example/apps/mobile/android";

    /** What the listeners hear ("" for null), in order. */
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    /**
     * LinkedBlockingQueue rejects null, so a null id is queued as "" and can still be asserted on.
     */
    private final BaseAppInfo.GetInfoListener ids = new BaseAppInfo.GetInfoListener() {
        @Override
        public void onGetDeviceIdComplete(String deviceId) {
            heard.add(deviceId == null ? "" : deviceId);
        }
    };
    /** What submitAppUserData answers ("error message"), in order. */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
    /**
     * Error code and message are joined with one space, so a test can compare the whole answer or
     * its prefix, such as "-1 ".
     */
    private final AppUserDataCallback callback = new AppUserDataCallback() {
        @Override
        public void onResult(int error, String message) {
            results.add(error + " " + message);
        }
    };
    private BaseAppInfo info;

    @Before
    public void setUp() {
        Game.clear();
    }

    @After
    public void tearDown() {
        ZaloServer.stop();
    }

    /**
     * The server starts before the game. info is read only afterwards, and settle posts to
     * info.handler, so settle needs start (or an equivalent) first.
     */
    private AppActivity start() {
        ZaloServer.start();
        AppActivity app = Game.start();
        info = ZaloSDKApplication.getBaseAppInfo();
        return app;
    }

    /**
     * poll returns null on timeout, so a listener that never answers fails the test after 5 s
     * instead of hanging.
     */
    private String next() throws InterruptedException {
        String id = heard.poll(5, TimeUnit.SECONDS);
        assertTrue("listener answered", id != null);
        return id;
    }

    /** The storage as kept in the app's SharedPreferences. */
    private static BaseAppInfoStorage kept() {
        // A fresh storage reloads what BaseAppInfo wrote, so the assertions check what was
        // persisted, not in-memory state.
        BaseAppInfoStorage storage = new BaseAppInfoStorage(RuntimeEnvironment.getApplication());
        storage.loadSDKId();
        storage.loadDeviceId();
        storage.loadDeviceId4Ads();
        return storage;
    }

    /** The requests for that URL (with their parameters) that the server stand-in logged, in order. */
    private static List<String> served(String url) {
        List<String> requests = new ArrayList<String>();
        // The URL must have a space on both sides. That way one URL does not match a longer URL
        // that starts with it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZaloServer")) {
            if (item.msg.contains(" " + url + " ")) requests.add(item.msg);
        }
        return requests;
    }

    /** Waits (up to 5 s) until BaseAppInfo's background thread has nothing left to do. */
    private void settle() throws InterruptedException {
        // The probe runs on the handler's own thread, after everything posted before it. isIdle
        // there tells whether more work was queued in the meantime. A busy queue is probed again,
        // up to 100 rounds.
        final LinkedBlockingQueue<Boolean> idle = new LinkedBlockingQueue<Boolean>();
        for (int i = 0; i < 100; i++) {
            info.handler.post(new Runnable() {
                @Override
                public void run() {
                    idle.add(Looper.myQueue().isIdle());
                }
            });
            if (idle.poll(5, TimeUnit.SECONDS)) return;
        }
        fail("device tracking still busy");
    }

    @Test
    public void startFetchesKeepsAndAnswersIdsAndTracksTheInstallOnce() throws Exception {
        start();
        // While the fetch is pending, the first call can return null, yet the listener still gets
        // the id.
        String first = info.getDeviceId(ids);
        String deviceId = next();
        assertTrue(first == null || first.equals(deviceId));
        assertFalse(deviceId.isEmpty());
        settle();
        // Once settled, the call returns the kept id at once and also reports it to the listener,
        // so heard.poll needs no wait.
        assertEquals(deviceId, info.getDeviceId(ids));
        assertEquals(deviceId, heard.poll());

        String sdkId = info.getSDKId();
        assertFalse(sdkId.isEmpty());
        BaseAppInfoStorage kept = kept();
        assertEquals(sdkId, kept.getSDKId());
        assertEquals(info.getPrivateKey(), kept.getPrivateKey());
        assertEquals(deviceId, kept.getDeviceId());
        // An id fetched from the server is stored with an expiry in the future.
        assertTrue(kept.getDeviceIdExpiredTime() > System.currentTimeMillis());
        String zaId = info.getDeviceId4Ads(ids);
        assertEquals(kept().getDeviceId4Ads(), zaId);
        // The id for ads is kept apart from the device id and differs from it.
        assertNotEquals(deviceId, zaId);
        assertEquals(zaId, heard.poll());

        JSONObject device = info.prepareDeviceIdData();
        // Without the phone permission the advertising id stands for the device; it is kept across starts.
        String adId = Utils.getAdvertiseID(RuntimeEnvironment.getApplication());
        assertFalse(adId.isEmpty());
        assertEquals(adId, device.getString("dId"));
        // The first request logged at the ads-id endpoint carries the same advertising id, quoted
        // inside its JSON data.
        assertTrue(served("https://device-tracking.example/zaid/mobile/android").get(0).contains("\"ad_id\":\"" + adId + "\""));
        assertEquals(Build.MODEL, device.getString("mod"));
        JSONObject tracking = info.prepareTrackingData();
        assertEquals("com.vng.peldatec", tracking.getString("pkg"));
        assertEquals(deviceId, tracking.getString("sId"));
        assertEquals("2.3.01.3", tracking.getString("sdkv"));
        // Each permission listed in "ap" ends with ';', so including it in the match avoids
        // matching a longer permission name.
        assertTrue(tracking.getString("ap").contains(Manifest.permission.CAMERA + ";"));

        // The install was tracked at the start; a new SDK id reloads, but the tracking has not expired.
        long trackedUntil = kept().getTrackingAppInstallExpireTime();
        assertTrue(trackedUntil > System.currentTimeMillis());
        info.generateSDKID();
        settle();
        assertNotEquals(sdkId, info.getSDKId());
        assertEquals(info.getSDKId(), kept().getSDKId());
        // Still exactly one tracking request and an unchanged expiry show that the reload skipped
        // tracking.
        assertEquals(1, served(TRACK).size());
        assertEquals(trackedUntil, kept().getTrackingAppInstallExpireTime());
    }

    @Test
    public void submitAppUserDataAnswersWithTheServersReplyOncePerData() throws Exception {
        AppActivity app = start();
        // The login answer is comma-separated, and its third field is the OAuth code, which is
        // checked in the logged request below.
        String code = ZaloLogin.loginSkipping(app).split(", ")[2];
        info.submitAppUserData("player1", "zalo", "store", "utm1", callback);
        assertEquals("0 kept app user player1 of app " + info.appID, results.poll(5, TimeUnit.SECONDS));
        Thread.sleep(500); // the flag that drops calls while one is being sent clears after the callback
        info.submitAppUserData("player1", "zalo", "store", "utm1", callback);
        // Identical data sent a second time gets no answer within 300 ms, because it is not sent
        // again.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        String url = "https://device-tracking.example/oauth/mobile/android";
        // The trailing comma ends the parameter, so the code must match exactly, not as a prefix.
        assertTrue(served(url).get(0).contains(" oauthCode=" + code + ","));
        ZaloWrapper.androidLogoutZalo();
        info.submitAppUserData("player2", "zalo", "store", "utm1", callback);
        assertEquals("0 kept app user player2 of app " + info.appID, results.poll(5, TimeUnit.SECONDS));
        assertEquals(2, served(url).size());
        // After logout, the second request carries an empty OAuth code.
        assertTrue(served(url).get(1).contains(" oauthCode=, "));
        assertEquals("player2", info.getAppUser());
    }

    @Test
    public void newServerVersionResetsExpiriesAndExpiredIdsAreRegenerated() throws Exception {
        start();
        settle();
        String deviceId = kept().getDeviceId();
        String zaId = kept().getDeviceId4Ads();

        // nanoTime makes a version that no earlier run reported, so the server's answer counts as
        // new.
        String version = "v" + System.nanoTime();
        ZaloServer.setVersion(version);
        info.getVersionConfig(null);
        BaseAppInfoStorage kept = kept();
        assertEquals(version, kept.getVersionCheck());
        // A new version resets the expiries: install tracking to 0 and both ids to -1, which marks
        // them expired.
        assertEquals(0, kept.getTrackingAppInstallExpireTime());
        assertEquals(-1, kept.getDeviceIdExpiredTime());
        assertEquals(-1, kept.getDeviceId4AdsExpiredTime());

        // Expired: asking for both ids makes both again, each heard by its own listener; the server
        // keeps this device's ids.
        final CountDownLatch hold = new CountDownLatch(1);
        // Blocking the handler thread keeps both requests queued, so both getters return null.
        // Once it is released, the answers come in request order: the id for ads first, then the
        // device id.
        info.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        assertNull(info.getDeviceId4Ads(ids));
        assertNull(info.getDeviceId(ids));
        hold.countDown();
        assertEquals(zaId, next());
        assertEquals(deviceId, next());
        settle();
        // The regenerated id equals the old one because the server keeps this device's ids.
        assertEquals(deviceId, info.getDeviceId(ids));
        assertEquals(deviceId, heard.poll());
        kept = kept();
        assertTrue(kept.getDeviceId4AdsExpiredTime() > System.currentTimeMillis());
        assertTrue(kept.getDeviceIdExpiredTime() > System.currentTimeMillis());

        // The install tracking expired too: the next load tracks it again; the same version resets nothing.
        info.generateSDKID();
        settle();
        // That makes two tracking requests in all: one at start and one after the version reset
        // cleared the tracking expiry.
        assertEquals(2, served(TRACK).size());
        assertTrue(kept().getTrackingAppInstallExpireTime() > System.currentTimeMillis());
        // Without a listener, the getter still returns the kept id.
        assertEquals(deviceId, info.getDeviceId());
    }

    @Test
    public void serverDownGivesNoIdsUntilItIsBack() throws Exception {
        // No server is running, so every fetch at start fails.
        Game.start();
        info = ZaloSDKApplication.getBaseAppInfo();
        settle();
        assertNull(info.getDeviceId4Ads(ids));
        // The listener hears a null id, which is queued as "".
        assertEquals("", next());
        assertEquals("", info.getSDKId());
        // A failed tracking call stores no expiry and leaves it at 0.
        assertEquals(0, kept().getTrackingAppInstallExpireTime());
        info.submitAppUserData("player1", "zalo", "store", "utm1", callback);
        // The failed submit answers with error -1.
        assertTrue(results.poll(5, TimeUnit.SECONDS).startsWith("-1 "));

        ZaloServer.start();
        // With the server back, asking again starts a new fetch, which now yields an id.
        assertNull(info.getDeviceId(ids));
        assertFalse(next().isEmpty());
        info.generateSDKID();
        settle();
        assertFalse(info.getSDKId().isEmpty());
        // the data the server never got is sent again
        info.submitAppUserData("player1", "zalo", "store", "utm1", callback);
        assertEquals("0 kept app user player1 of app " + info.appID, results.poll(5, TimeUnit.SECONDS));
    }

    /**
     * pairs alternate name and value; for example, six strings give three parameters. The
     * signature over host, path, names, values and secret is then added as "sig".
     */
    private static JSONObject post(String host, String path, String secret, String... pairs) throws Exception {
        HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, host + path);
        String[] names = new String[pairs.length / 2];
        String[] values = new String[pairs.length / 2];
        for (int i = 0; i < names.length; i++) {
            names[i] = pairs[2 * i];
            values[i] = pairs[2 * i + 1];
            request.addParams(names[i], values[i]);
        }
        request.addParams("sig", Utils.getSignature(host, path, names, values, secret));
        return request.getJSON();
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        ZaloServer.start();
        String host = "https://device-tracking.example";
        String[] data = {"pl", "android", "data", "{\"device_id\":\"d1\"}", "ts", "1"};
        // The ids endpoint accepts this secret with error 0 and answers -102 for a wrong one. The
        // tracking endpoint refuses this same secret with -102 as well.
        assertEquals(0, post(host, "/zaid/mobile/android", "YOUR_SIGNATURE_SECRET", data).getInt("error"));
        assertEquals(-102, post(host, "/zaid/mobile/android", "wrong", data).getInt("error"));
        assertEquals(-102, post(Constant.TRK_BASE_URL, Constant.API_TRACKING_ID_URL, "YOUR_SIGNATURE_SECRET",
                "appId", "1", "data", "{}", "ts", "1").getInt("error"));
    }

    @Test
    public void permissionsAreCheckedAndOnlyMissingOnesRequested() {
        AppActivity app = Game.start();
        Application application = RuntimeEnvironment.getApplication();
        String camera = Manifest.permission.CAMERA;
        String phone = Manifest.permission.READ_PHONE_STATE;
        assertTrue(ZPermissionManager.isAbleRun());
        assertFalse(ZPermissionManager.isPermissionGranted(app, camera));
        shadowOf(application).grantPermissions(camera);
        assertTrue(ZPermissionManager.isPermissionGranted(app, camera));
        // The camera permission is already granted, so no request is made.
        ZPermissionManager.requestPermission(app, camera, 1);
        assertNull(shadowOf(app).getLastRequestedPermission());

        shadowOf(application).denyPermissions(camera);
        // With camera denied, only camera is requested, under code 2.
        ZPermissionManager.requestPermission(app, camera, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Arrays.asList(camera), Arrays.asList(request.requestedPermissions));
        assertEquals(2, request.requestCode);

        shadowOf(application).grantPermissions(phone);
        // Phone is granted, so only the missing camera permission is requested, under code 3.
        ZPermissionManager.requestPermission(app, new String[]{camera, phone}, 3);
        request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Arrays.asList(camera), Arrays.asList(request.requestedPermissions));
        assertEquals(3, request.requestCode);
        shadowOf(application).grantPermissions(camera);
        // With both granted, nothing is requested, and the last request keeps code 3.
        ZPermissionManager.requestPermission(app, new String[]{camera, phone}, 4);
        assertEquals(3, shadowOf(app).getLastRequestedPermission().requestCode);
    }
}
