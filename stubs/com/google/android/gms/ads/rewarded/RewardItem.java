/*
 * Stand-in for the Mobile Ads SDK: the reward that a rewarded ad grants.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
