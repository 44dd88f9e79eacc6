/*
 * Stand-in for the Mobile Ads SDK: what a shown full-screen ad reports back.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() { }

    public void onAdFailedToShowFullScreenContent(AdError error) { }
}
