// Stand-in for the Chartboost ads SDK: no network and no ads, only the members the game calls. It
// remembers which locations are cached and whether an interstitial is on screen, and logs.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    private static final String TAG = "Chartboost";
    private static final Set<String> cached = new HashSet<>();
    private static String shown;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.d(TAG, "startWithAppId " + appId);
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
        shown = null;
    }

    /**
     * Caches at once and never fails, whereas the SDK fetches the ad over the network and reports
     * success or failure through its delegate.
     */
    public static void cacheInterstitial(String location) {
        cached.add(location);
        Log.d(TAG, "interstitial cached: " + location);
    }

    /** Shows the interstitial cached for this location, which is then used up. */
    public static void showInterstitial(String location) {
        if (cached.remove(location)) {
            shown = location;
            Log.d(TAG, "interstitial shown: " + location);
        } else {
            Log.d(TAG, "no interstitial cached: " + location);
        }
    }

    /** Closes a shown interstitial and answers true, or answers false when none is shown. */
    public static boolean onBackPressed() {
        if (shown == null) {
            return false;
        }
        Log.d(TAG, "interstitial closed: " + shown);
        shown = null;
        return true;
    }
}
