/*
 * Stand-in for the Play Billing client: the answer to a product details query.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult products);
}
