/*
 * Stand-in for the Mobile Ads SDK: the state of the ad networks after initialization.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
