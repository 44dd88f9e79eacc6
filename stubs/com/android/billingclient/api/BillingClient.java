/*
 * Stand-in for the Play Billing client, whose real library only talks to the Play Store's billing
 * service, which no machine here has. It answers as a store where this player owns nothing and no
 * product is offered: connecting succeeds (ready until endConnection), purchase and product queries
 * answer OK and empty, acknowledging answers OK, and checkout answers ITEM_UNAVAILABLE. A call while
 * not connected answers SERVICE_DISCONNECTED. Every asynchronous answer comes on the main thread
 * after the call has returned. It holds no key and grants nothing.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;

        private BillingResponseCode() { }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() { }
    }

    public static final class Builder {
        private Builder() { }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder enableAutoServiceReconnection() { return this; }

        /**
         * No checkout completes here, so the listener is never told of a purchase.
         */
        public Builder setListener(PurchasesUpdatedListener listener) { return this; }

        public BillingClient build() { return new BillingClient(); }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() { }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /**
     * Answers not yet delivered are dropped with the connection.
     */
    public void endConnection() {
        ready = false;
        main.removeCallbacksAndMessages(null);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = answer(BillingResponseCode.OK);
        main.post(() -> listener.onQueryPurchasesResponse(result, Collections.emptyList()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = answer(BillingResponseCode.OK);
        main.post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(Collections.emptyList())));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = answer(BillingResponseCode.OK);
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return answer(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    private BillingResult answer(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
