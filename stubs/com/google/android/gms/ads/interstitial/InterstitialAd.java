/*
 * Stand-in for the Mobile Ads SDK: a load hands a blank interstitial to the callback; showing it logs
 * the showing, then dismisses the ad. Each answer comes on the main thread after the call has
 * returned, as the real SDK's do.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAd {
    private final String unit;
    private FullScreenContentCallback callback;

    private InterstitialAd(String unit) { this.unit = unit; }

    public static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd(unit)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("Ads", "Showing interstitial ad " + unit);
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
