/*
 * Stand-in for Google's User Messaging Platform: a consent form, of which only the dismissal is heard.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
