/*
 * Checks what the store buttons tell the page while the billing stub connects but offers no
 * product and finds no purchase, that managing opens the Play subscriptions page for this package
 * and the driftline_plus product, and that a stored ad-free flag answers before Play has replied.
 */
package com.ixsatec.sliparrow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchedGame.RecordingWebView.class)
public class StoreTest {
    @Test public void subscribingSaysThePlanIsUnavailable() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // With no product offered, subscribing ends in the unavailable notice.
        game.bridge.subscribe();
        assertEquals("The subscription is unavailable in Google Play right now.", game.lastNotice());
    }

    @Test public void restoringFindsNoActiveSubscription() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // An empty purchase query gives the no-subscription notice.
        game.bridge.restore();
        assertEquals("Google Play found no active subscription.", game.lastNotice());
    }

    @Test public void managingOpensThePlaySubscriptionsPage() throws Exception {
        LaunchedGame game = new LaunchedGame();
        game.bridge.manageSubscription();
        Intent view = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri page = view.getData();
        assertEquals("play.google.com", page.getHost());
        assertEquals("driftline_plus", page.getQueryParameter("sku"));
        assertEquals("com.ixsatec.sliparrow", page.getQueryParameter("package"));
    }

    @Test public void anAdFreePlayerIsToldTheSubscriptionIsActiveUntilPlayAnswers() throws Exception {
        // commit writes the flag synchronously, so it is stored before the game launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("play", Context.MODE_PRIVATE).edit()
                .putBoolean("ad_free", true).commit();
        // Built without showing or idling, so the billing connection posted at launch has not run
        // when subscribe is called, and the stored flag alone decides the notice.
        LaunchedGame game = new LaunchedGame(false);
        game.bridge.subscribe();
        assertEquals("Your ad-free subscription is active.", game.lastNotice());
    }
}
