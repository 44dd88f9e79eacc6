/*
 * Stand-in for the Play Billing client: a purchase that the store reports. This player owns nothing
 * here, so the stand-in makes none.
 */
package com.android.billingclient.api;

import java.util.List;

public abstract class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() { }
    }

    public abstract int getPurchaseState();

    public abstract List<String> getProducts();

    public abstract String getPackageName();

    public abstract String getPurchaseToken();

    public abstract String getOriginalJson();

    public abstract String getSignature();

    public abstract boolean isAcknowledged();
}
