/*
 * Manages an ad-free monthly subscription through Play Billing: connecting, checking owned
 * subscriptions, loading the monthly price, launching checkout and acknowledging purchases. Every
 * billing callback hops to the UI thread and is ignored once the game is no longer available, so
 * the connecting, buying and offerAvailable flags change only there. adFree is kept in the "play"
 * preferences and is used until a purchase query succeeds. refresh sets the entitlement from
 * queried subscriptions. queryOffer fills price and offerAvailable and, when reached from buy,
 * starts checkout. The purchases listener handles checkout results.
 */
package com.ixsatec.sliparrow;

import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PlayStore {
  private static final int OK = BillingClient.BillingResponseCode.OK;
  private final GameActivity game;
  private final SharedPreferences prefs;
  private final BillingClient client;
  /**
   * Tokens with an acknowledge request in flight, so refresh and the purchases listener never send
   * a duplicate request for the same purchase.
   */
  private final Set<String> acknowledging = new HashSet<>();
  /**
   * entitlementChecked becomes true only after a subscription query succeeds; buying stays true
   * from buy until checkout fails to open or the purchases listener answers.
   */
  boolean adFree, entitlementChecked; private boolean connecting, buying, offerAvailable;
  /**
   * Generation counter; e.g. refresh #3 then #4: if #3 answers last, 3 != 4 and its result is
   * dropped.
   */
  private int queryVersion;
  /**
   * Formatted price of the monthly recurring phase, empty when no such offer was found.
   */
  String price = "";

  PlayStore(GameActivity game) {
    this.game = game; prefs = game.getSharedPreferences("play", GameActivity.MODE_PRIVATE);
    adFree = prefs.getBoolean("ad_free", false);
    client = BillingClient.newBuilder(game)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .setListener((result, purchases) -> game.runOnUiThread(() -> {
          if (!game.available()) return;
          // Any purchase result ends the checkout in progress.
          buying = false;
          int code = result.getResponseCode();
          if (code == OK && purchases != null) {
            for (Purchase purchase : purchases) {
              // Pending purchases only notify; they grant nothing because valid requires the
              // PURCHASED state.
              if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                game.notice("Payment is pending. Google Play will confirm when it succeeds.");
              // This path can only grant the entitlement, never revoke it.
              if (valid(purchase)) { applyEntitlement(true); acknowledge(purchase); }
            }
          } else if (code != BillingClient.BillingResponseCode.USER_CANCELED)
            game.notice("Google Play could not finish this purchase. You can restore it from settings.");
          // Re-querying subscriptions can still turn adFree off if no valid subscription is found.
          refresh(false);
        }))
        .build();
  }

  void connect() {
    // The flag prevents a second startConnection while one is pending.
    if (connecting || client.isReady() || !game.available()) return; connecting = true;
    client.startConnection(new BillingClientStateListener() {
      public void onBillingSetupFinished(BillingResult result) {
        game.runOnUiThread(() -> {
          connecting = false; if (!game.available()) return;
          // On failure the status is republished so the UI shows the store is not ready.
          if (result.getResponseCode() == OK) { refresh(false); queryOffer(false); }
          else game.publishStatus();
        });
      }
      public void onBillingServiceDisconnected() {
        // Clearing offerAvailable makes offerReady false until the offer is queried again.
        game.runOnUiThread(() -> { connecting = false; offerAvailable = false; game.publishStatus(); });
      }
    });
  }

  void resume() { if (client.isReady()) { refresh(false); queryOffer(false); } else connect(); }

  void restore() {
    if (client.isReady()) refresh(true);
    else { game.notice("Reconnect to Google Play, then tap Restore again."); connect(); }
  }

  private void refresh(boolean announce) {
    final int request = ++queryVersion;
    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) ->
        game.runOnUiThread(() -> {
          if (!game.available() || request != queryVersion) return;
          if (result.getResponseCode() != OK) {
            // A failed query keeps the previous adFree and entitlementChecked values.
            if (announce) game.notice("Google Play could not check purchases. Try again when connected.");
            return;
          }
          boolean active = false;
          // Every valid purchase is acknowledged, not just the first.
          for (Purchase purchase : purchases) if (valid(purchase)) { active = true; acknowledge(purchase); }
          // A successful query with no valid purchase turns adFree off and stores that value.
          entitlementChecked = true; applyEntitlement(active);
          if (announce) game.notice(active ? "Your ad-free subscription is active." : "Google Play found no active subscription.");
        }));
  }

  /**
   * apply() writes the preference asynchronously; the in-memory value changes at once.
   */
  private void applyEntitlement(boolean value) { adFree = value; prefs.edit().putBoolean("ad_free", value).apply(); game.entitlementChanged(); }

  /**
   * Requires a PURCHASED state, the "driftline_plus" product, this app's package name and a token,
   * then checks the Play signature over the original JSON with SHA1withRSA and an X.509-encoded
   * RSA public key.
   */
  private boolean valid(Purchase purchase) {
    // Without a license key no purchase can be verified.
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
        || !purchase.getProducts().contains("driftline_plus")
        || !game.getPackageName().equals(purchase.getPackageName())
        || purchase.getPurchaseToken().isEmpty()
        || "".isEmpty()) return false;
    try {
      byte[] key = Base64.decode("", Base64.DEFAULT);
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
      signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
      return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
    } catch (GeneralSecurityException | IllegalArgumentException e) { return false; }
  }

  private void acknowledge(Purchase purchase) {
    // Set.add returns false when the token is already in flight.
    if (purchase.isAcknowledged() || !acknowledging.add(purchase.getPurchaseToken())) return;
    client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> game.runOnUiThread(() -> {
          // The token is released whatever the result, so a later refresh can retry an
          // unacknowledged purchase.
          acknowledging.remove(purchase.getPurchaseToken());
          if (result.getResponseCode() != OK && game.available())
            game.notice("Google Play will retry payment acknowledgement when you return to the game.");
        }));
  }

  /**
   * Also false while a checkout is in progress, which blocks double taps.
   */
  boolean offerReady() { return client.isReady() && offerAvailable && !"".isEmpty() && !buying; }

  void buy() {
    if (adFree) { game.notice("Your ad-free subscription is active."); return; }
    if (!offerReady()) { game.notice("The subscription is unavailable in Google Play right now."); resume(); return; }
    // The offer is queried again before launching, so checkout uses current offer details.
    buying = true; game.publishStatus(); queryOffer(true);
  }

  private void queryOffer(boolean launch) {
    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
        .setProductId("driftline_plus").setProductType(BillingClient.ProductType.SUBS).build();
    client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
        .setProductList(Collections.singletonList(product)).build(), (result, products) ->
        game.runOnUiThread(() -> {
          if (!game.available()) return;
          // Reset first so a failed or empty query leaves no stale price or offer.
          offerAvailable = false; price = "";
          if (result.getResponseCode() == OK) for (ProductDetails detail : products.getProductDetailsList()) {
            List<ProductDetails.SubscriptionOfferDetails> offers = detail.getSubscriptionOfferDetails();
            if (offers == null) continue;
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
              // Only the "monthly" base plan itself qualifies; entries with an offer id are
              // promotional offers and are skipped.
              if (!"monthly".equals(offer.getBasePlanId()) || offer.getOfferId() != null) continue;
              List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
              if (phases.isEmpty()) continue;
              // The last phase is the recurring one after any intro phases; e.g. [trial, P1M
              // infinite] picks the P1M phase.
              ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
              if ("P1M".equals(phase.getBillingPeriod())
                  && phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                offerAvailable = true; price = phase.getFormattedPrice();
                // The return skips the "unavailable" handling below once a matching offer is
                // found.
                if (launch) launchPurchase(detail, offer.getOfferToken()); game.publishStatus();
                return;
              }
            }
          }
          // With no matching offer a pending buy is ended so the user can try again.
          if (launch) { buying = false; game.notice("This monthly plan is unavailable for your Play account."); }
          game.publishStatus();
        }));
  }

  private void launchPurchase(ProductDetails product, String offer) {
    BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder()
        .setProductDetails(product).setOfferToken(offer).build();
    BillingResult result = client.launchBillingFlow(game, BillingFlowParams.newBuilder()
        .setProductDetailsParamsList(Collections.singletonList(item)).build());
    // On success buying stays set until the purchases listener receives the result.
    if (result.getResponseCode() != OK) { buying = false; game.notice("Google Play could not open checkout. Try again later."); }
  }

  void close() { client.endConnection(); }
}
