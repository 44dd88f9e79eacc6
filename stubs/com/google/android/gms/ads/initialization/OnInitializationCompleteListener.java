/*
 * Stand-in for the Mobile Ads SDK: told when initialization has completed.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
