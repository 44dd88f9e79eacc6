/*
 * Stand-in for the Play Billing client: which pending purchases the app accepts.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() { }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() { }

        public Builder enableOneTimeProducts() { return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
