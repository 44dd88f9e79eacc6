/*
 * Manages user consent and the Mobile Ads lifecycle for the game activity, and loads and shows
 * rewarded and interstitial ads. consent() or privacy() ends in consentChanged(), which bumps a
 * version counter, drops cached ads, starts a one-time SDK initialization and calls preload().
 * preload() starts a load for each missing ad, and a failed load schedules a single retry one
 * minute later. reward() and stageComplete() take the cached ad, set presenting, and call
 * finished() when the ad closes, which records the time and preloads again. close() cancels
 * pending retries and makes in-flight loads ignore their results.
 */
package com.ixsatec.sliparrow;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

final class AdSession {
    /**
     * 55 minutes in milliseconds (3,300,000); a cached ad older than this is discarded rather than
     * shown.
     */
    private static final long MAX_AGE = 55 * 60 * 1000L;

    private final GameActivity game;
    private final ConsentInformation consent;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending retry, so at most one
     * retry is ever queued.
     */
    private final Runnable retry = this::preload;

    private boolean consentChecked;
    private boolean initializing;
    private boolean initialized;
    /**
     * Captured by each load request; consentChanged and close increment it so older callbacks see
     * a mismatch and drop their result.
     */
    private int consentVersion;
    private RewardedAd reward;
    private InterstitialAd interstitial;
    private long rewardAt;
    private long interstitialAt;
    private boolean loadingReward;
    private boolean loadingInterstitial;
    private boolean presenting;
    /**
     * Stages completed since the last interstitial; only reset when one is actually shown.
     */
    private int stages;
    /**
     * Zero means no full-screen ad has finished yet in this session, which skips the two-minute
     * gap check.
     */
    private long lastFullScreen;

    AdSession(GameActivity game) {
        this.game = game;
        consent = UserMessagingPlatform.getConsentInformation(game);
    }

    boolean canRequest() {
        return consentChecked && consent.canRequestAds() && initialized;
    }

    boolean rewardReady() {
        return canRequest() && !presenting && reward != null && fresh(rewardAt);
    }

    boolean privacyRequired() {
        return consent.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * For example, an ad loaded at 1,000,000 ms is still fresh at 4,299,999 ms and stale at
     * 4,300,000 ms.
     */
    private boolean fresh(long at) {
        return SystemClock.elapsedRealtime() - at < MAX_AGE;
    }

    /**
     * Both the success path and the request error path end in consentChanged, so the ad state is
     * refreshed whatever the outcome.
     */
    void consent() {
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().build();
        consent.requestConsentInfoUpdate(game, parameters, () -> {
            if (!game.available()) return;
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(game, error -> consentChanged());
        }, error -> consentChanged());
    }

    void privacy() {
        if (!game.available()) return;
        if (!privacyRequired()) {
            game.notice("Privacy choices are up to date.");
            return;
        }
        // Even when the form fails to open, consentChanged still runs so ad state follows whatever
        // consent now stands.
        UserMessagingPlatform.showPrivacyOptionsForm(game, error -> {
            if (error != null) game.notice("Privacy options could not open. Try again when connected.");
            consentChanged();
        });
    }

    private void consentChanged() {
        if (!game.available()) return;
        // Resetting the loading flags alongside the version bump lets preload start fresh loads
        // instead of waiting on discarded ones.
        consentVersion++;
        consentChecked = true;
        reward = null;
        interstitial = null;
        loadingReward = false;
        loadingInterstitial = false;
        if (consent.canRequestAds() && !initialized && !initializing) {
            initializing = true;
            // The initialization callback is moved onto the UI thread because all of this class's
            // fields are touched there; initializing stops a second initialize call meanwhile.
            MobileAds.initialize(game, initial -> game.runOnUiThread(() -> {
                initialized = true;
                initializing = false;
                preload();
            }));
        }
        // Until initialization completes, this call only publishes status, because canRequest is
        // still false.
        preload();
    }

    void preload() {
        if (!game.available()) return;
        if (!canRequest()) {
            game.publishStatus();
            return;
        }

        // Load results from before the latest consent change are ignored.
        final int version = consentVersion;
        if (reward != null && !fresh(rewardAt)) reward = null;
        // An interstitial is also dropped once the player becomes ad-free.
        if (interstitial != null && (!fresh(interstitialAt) || game.adFree())) interstitial = null;

        if (reward == null && !loadingReward) {
            loadingReward = true;
            RewardedAd.load(game, BuildConfig.REWARD_UNIT, new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            if (version != consentVersion || !game.available()) return;
                            loadingReward = false;
                            reward = ad;
                            rewardAt = SystemClock.elapsedRealtime();
                            game.publishStatus();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            if (version != consentVersion) return;
                            loadingReward = false;
                            scheduleRetry();
                        }
                    });
        }

        // Interstitials load only after the entitlement check has finished and the player is not
        // ad-free.
        if (interstitial == null && !loadingInterstitial && game.entitlementChecked() && !game.adFree()) {
            loadingInterstitial = true;
            InterstitialAd.load(game, BuildConfig.INTERSTITIAL_UNIT, new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            if (version != consentVersion || !game.available()) return;
                            loadingInterstitial = false;
                            // Entitlement can change during the load, so an ad that arrives after
                            // the player became ad-free is discarded.
                            if (game.adFree()) return;
                            interstitial = ad;
                            interstitialAt = SystemClock.elapsedRealtime();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            if (version != consentVersion) return;
                            loadingInterstitial = false;
                            scheduleRetry();
                        }
                    });
        }

        game.publishStatus();
    }

    private void scheduleRetry() {
        if (!game.available()) return;
        // Cancelling before posting means the retry runs 60 seconds after the most recent failure,
        // even when both ad types fail.
        handler.removeCallbacks(retry);
        handler.postDelayed(retry, 60_000L);
        game.publishStatus();
    }

    void reward(String kind, String requestId) {
        if (!game.available()) return;
        // Only these four kinds are accepted, and the request id must be 1 to 150 characters.
        boolean known = "life".equals(kind) || "skip".equals(kind)
                || "hint".equals(kind) || "pulse".equals(kind);
        if (requestId == null || requestId.isEmpty() || requestId.length() > 150 || !known) {
            game.notice("This reward request could not be read.");
            return;
        }
        // An unavailable ad still answers the requester with a not-earned event, then tries to
        // restock.
        if (!rewardReady() || !game.hasWindowFocus()) {
            rewardEvent(kind, requestId, false, "A rewarded ad is unavailable right now.");
            preload();
            return;
        }

        // The cached ad is cleared before showing so it can never be shown twice; presenting
        // blocks rewardReady and interstitials until finished runs.
        RewardedAd ad = reward;
        reward = null;
        presenting = true;
        game.publishStatus();
        // A one-element array gives the lambda below a mutable flag; the reward listener sets it,
        // and the dismissal callback reads it.
        boolean[] earned = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // An earned reward is reported with an empty message.
                rewardEvent(kind, requestId, earned[0], earned[0] ? "" : "The ad closed before a reward was earned.");
                finished();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                rewardEvent(kind, requestId, false, "This ad could not play. Try again later.");
                finished();
            }
        });
        ad.show(game, item -> {
            if (earned[0]) return;
            earned[0] = true;
        });
    }

    private void rewardEvent(String kind, String requestId, boolean earned, String message) {
        game.emit(GameActivity.event("type", "reward", "kind", kind, "requestId", requestId,
                "earned", earned, "message", message));
    }

    void stageComplete() {
        // The count grows even when no ad is shown, so an interstitial becomes eligible from the
        // third stage onward. The gap check: lastFullScreen 100,000 and now 200,000 gives 100,000,
        // under 120,000, so nothing shows.
        stages++;
        long now = SystemClock.elapsedRealtime();
        if (!game.available() || !game.hasWindowFocus() || !canRequest() || presenting
                || game.adFree() || !game.entitlementChecked() || stages < 3 || interstitial == null
                || (lastFullScreen != 0 && now - lastFullScreen < 2 * 60_000L)) return;
        // A stale interstitial is replaced without resetting stages, so the next qualifying stage
        // can show the fresh one.
        if (!fresh(interstitialAt)) {
            interstitial = null;
            preload();
            return;
        }

        InterstitialAd ad = interstitial;
        interstitial = null;
        stages = 0;
        presenting = true;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                finished();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                finished();
            }
        });
        ad.show(game);
    }

    /**
     * Shared by both ad types, so the two-minute gap counts from any full-screen ad.
     */
    private void finished() {
        presenting = false;
        lastFullScreen = SystemClock.elapsedRealtime();
        preload();
    }

    void close() {
        // Removing all callbacks cancels the queued retry, and the version bump makes any pending
        // load callbacks return early.
        handler.removeCallbacksAndMessages(null);
        consentVersion++;
        interstitial = null;
        reward = null;
    }
}
