/*
 * Wraps the support-library permission calls so that they run only when the classes and methods
 * they need can be found. Every public check first calls isAbleRun, which looks up
 * ContextCompat.checkSelfPermission and ActivityCompat.requestPermissions by reflection through
 * isClassExist and methodExists. When that lookup fails or a call throws, each method falls back
 * to a fixed answer: the permission counts as granted, no rationale is shown, or no request is
 * made. Callers get the result of a request through their own activity callback.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ZPermissionManager {

    /**
     * if class not exist, ex no volly lib
     */
    public static boolean isClassExist(String className) {
        // Class.forName also initialises the class if it is found; only ClassNotFoundException is
        // caught, so other linkage errors still propagate.
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // can run check
    /**
     * chỉ run 2 function: - ContextCompat.checkSelfPermission -
     * ActivityCompat.requestPermissions
     */
    public static boolean isAbleRun() {
        // Stays false unless both classes exist and both methods are found, so a missing
        // ActivityCompat disables every method here even when ContextCompat is present.
        boolean rs = false;

        if (isClassExist("android.support.v4.content.ContextCompat")) {// check class exist
            try {
                if (methodExists(Class.forName("android.support.v4.content.ContextCompat"), "checkSelfPermission")) {
                    // ContextCompat.checkSelfPermission(context, permission) is available
                    if (isClassExist("android.support.v4.app.ActivityCompat")) {
                        // check class exist
                        try {
                            if (methodExists(Class.forName("android.support.v4.app.ActivityCompat"),
                                    "requestPermissions")) {
                                // ActivityCompat.requestPermissions(activity,
                                // permissions, requestCode) is available
                                rs = true;
                            }
                        } catch (ClassNotFoundException ex) {
                        }
                    }
                }
            } catch (ClassNotFoundException ex) {
            }
        }

        return rs;
    }

    /**
     * nếu class chứa hàm, và hàm cần gọi rs true, ngược lại false
     */
    public static boolean methodExists(Class class_, String function_name) {
        boolean exist = false;

        // getDeclaredMethods lists only methods declared on this class itself, so an inherited
        // method with the name is not found; any overload with a matching name counts, whatever
        // its parameters.
        for (Method m : class_.getDeclaredMethods()) {
            if (m.getName().equals(function_name)) {
                exist = true;
                break;
            }
        }


        return exist;
    }

    public static boolean isPermissionGranted(Context context, String permission_value) {
        // Without the support calls, the permission is treated as granted, so callers go ahead
        // rather than block.
        if (isAbleRun() == false) {
            return true;
        }

        try {
            int check = ContextCompat.checkSelfPermission(context, permission_value);

            return (check == PackageManager.PERMISSION_GRANTED);

        } catch (Exception ex) {
            // Any failure of the check also reports the permission as granted, matching the
            // fallback above.
            return true;
        }

    }


    public static boolean shouldShowRequestPermissionRationale(Activity context, String permission) {
        //  Should we show an explanation?

        if (isAbleRun() == false) return false;

        try {
            // A rationale is shown only for a permission not yet granted; a granted one returns
            // false without asking ActivityCompat.
            return (
                    ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.shouldShowRequestPermissionRationale(context,
                            permission));
        } catch (Exception ex) {
            return false;
        }

    }

    public static void requestPermission(final Activity activity, final String permission, final int requestCode) {

        if (isAbleRun() == false) return;

        try {

            // Requests only when the permission is missing; when it is already granted no dialog
            // opens and no callback fires.
            if (ContextCompat.checkSelfPermission(activity,
                    permission)

                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        requestCode);

                // requestCode is an app-defined int constant. The callback method gets the
                // result of the request.
            }

        } catch (Exception ex) {

        }

    }

    public static void requestPermission(final Activity activity, final String[] permissions, final int requestCode) {

        if (isAbleRun() == false) return;

        try {

            // Collects just the permissions still missing, so those already granted are not
            // requested again.
            List<String> ar_pers = new ArrayList<>();

            for (int i = 0; i < permissions.length; i++) {

                if (ContextCompat.checkSelfPermission(activity,
                        permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    ar_pers.add(permissions[i]);
                }
            }

            // tức là đủ hết quyền rồi, k cần request nữa
            if (ar_pers.size() <= 0) {
                return;
            }

            ActivityCompat.requestPermissions(activity,
                    ar_pers.toArray(new String[ar_pers.size()]),
                    requestCode);

            // requestCode is an app-defined int constant. The callback method gets the
            // result of the request.

        } catch (Exception ex) {

        }

    }

    /**
     * True on API level 23 and above, where permissions are granted at runtime.
     */
    public static boolean isAndroidMOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static interface OnRequestPermissionListener {
        void OnRequestPermissionCallback(int requestCode, String[] permissions, int[] grantResults);
    }
}
