/*
 * Stand-in for the Mobile Ads SDK, which no registry here serves: a failure to show an ad. The
 * stand-in never fails, so nothing creates one.
 */
package com.google.android.gms.ads;

public class AdError {
}
