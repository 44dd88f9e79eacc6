/*
 * Stand-in for the Mobile Ads SDK: a load hands a blank rewarded ad to the callback; showing it logs
 * the showing, grants the reward, then dismisses the ad. Each answer comes on the main thread after
 * the call has returned, as the real SDK's do.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {
    private final String unit;
    private FullScreenContentCallback callback;

    private RewardedAd(String unit) { this.unit = unit; }

    public static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd(unit)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("Ads", "Showing rewarded ad " + unit);
            listener.onUserEarnedReward(new RewardItem() { });
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
