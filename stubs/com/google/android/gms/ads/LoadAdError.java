/*
 * Stand-in for the Mobile Ads SDK: a failure to load an ad. The stand-in's loads always succeed, so
 * nothing creates one.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
