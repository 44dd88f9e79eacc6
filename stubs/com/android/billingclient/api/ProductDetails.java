/*
 * Stand-in for the Play Billing client: a product on sale and its subscription offers. No product is
 * offered here, so the stand-in makes none.
 */
package com.android.billingclient.api;

import java.util.List;

public abstract class ProductDetails {
    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class SubscriptionOfferDetails {
        public abstract String getBasePlanId();

        public abstract String getOfferId();

        public abstract String getOfferToken();

        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        public abstract String getBillingPeriod();

        public abstract int getRecurrenceMode();

        public abstract String getFormattedPrice();
    }

    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;

        private RecurrenceMode() { }
    }
}
