/*
 * Checks how the launched game loads and serves its page: the bundled start page comes through the
 * WebView client with a Content-Security-Policy, other hosts and missing assets get an empty 404,
 * and only the start page with a fragment stays in the WebView. It also checks the status the page
 * receives and how pause, resume and teardown reach the page and a file chooser still waiting for
 * an answer. Each test starts its own LaunchedGame and reads the page's events through the
 * recording WebView shadow.
 */
package com.ixsatec.sliparrow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchedGame.RecordingWebView.class)
public class LaunchTest {
    /**
     * The start page lives on the WebView asset loader host under /assets/, so index.html here is
     * read from the app's assets.
     */
    private static final String START = "https://appassets.androidplatform.net/assets/index.html";

    /**
     * A main-frame GET with no headers, gesture or redirect; only the URL differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole response stream and closes it; an empty body gives a zero-length array.
     */
    private static byte[] body(WebResourceResponse response) throws Exception {
        try (InputStream data = response.getData()) { return data.readAllBytes(); }
    }

    @Test public void launchLoadsTheBundledStartPageWithItsPolicy() throws Exception {
        LaunchedGame game = new LaunchedGame();
        assertEquals(START, shadowOf(game.page).getLastLoadedUrl());
        // Launch must have loaded START, and the page's client must serve it byte for byte from
        // the index.html asset.
        WebResourceResponse page = shadowOf(game.page).getWebViewClient().shouldInterceptRequest(game.page, request(START));
        byte[] expected;
        try (InputStream asset = game.activity.getAssets().open("index.html")) { expected = asset.readAllBytes(); }
        assertArrayEquals(expected, body(page));
        assertEquals("text/html", page.getMimeType());
        // Only the start of the policy is pinned, so the rest of the header can change without
        // breaking this test.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
    }

    @Test public void otherHostsAndMissingFilesGetAnEmpty404AndNavigationStaysOnTheStartPage() throws Exception {
        LaunchedGame game = new LaunchedGame();
        WebViewClient client = shadowOf(game.page).getWebViewClient();
        for (String url : new String[] { "https://puzzle-site.example/assets/index.html",
                "https://appassets.androidplatform.net/assets/missing.html" }) {
            // A foreign host and a missing asset on the right host both answer status 404 with no
            // body.
            WebResourceResponse response = client.shouldInterceptRequest(game.page, request(url));
            assertEquals(url, 404, response.getStatusCode());
            assertEquals(url, 0, body(response).length);
        }
        // false keeps the navigation in the WebView: a fragment on the start page stays, while
        // another host or a query on the start page returns true and is not loaded there.
        assertFalse(client.shouldOverrideUrlLoading(game.page, request(START + "#level")));
        assertTrue(client.shouldOverrideUrlLoading(game.page, request("https://puzzle-site.example/")));
        assertTrue(client.shouldOverrideUrlLoading(game.page, request(START + "?next=1")));
    }

    @Test public void statusReachesThePageAndGetStatus() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // Right after launch billing is not ready and has no price, while ads and rewards are
        // ready and no privacy form is required.
        JSONObject status = new JSONObject(game.bridge.getStatus());
        assertEquals("status", status.getString("type"));
        assertFalse(status.getBoolean("adFree"));
        assertFalse(status.getBoolean("billingReady"));
        assertEquals("", status.getString("price"));
        assertTrue(status.getBoolean("adsReady"));
        assertTrue(status.getBoolean("rewardReady"));
        assertFalse(status.getBoolean("privacyRequired"));
        // Comparing the text checks that getStatus returns the same status that was last
        // dispatched to the page.
        assertEquals(status.toString(), game.last("status").toString());
    }

    @Test public void lifecycleTellsThePageOfAnOpenRoomRefreshesOnResumeAndAnswersPendingCallbacks() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // An empty address hosts a room for session s1, and the lan event confirms it before
        // pausing.
        game.bridge.roomOpen("", "s1");
        game.next("lan");
        game.controller.pause();
        // Pausing with the room open sends roomAway, and resuming sends a fresh status.
        game.next("roomAway");
        game.controller.resume();
        game.next("status");
        // Seeded with Uri.EMPTY, so a null afterwards proves the chooser callback was answered
        // rather than left alone.
        Uri[][] chosen = { { Uri.EMPTY } };
        shadowOf(game.page).getWebChromeClient().onShowFileChooser(game.page, value -> chosen[0] = value, null);
        // Tearing down with the chooser still open must answer it with null and destroy the
        // WebView.
        game.controller.pause().stop().destroy();
        assertNull(chosen[0]);
        assertTrue(shadowOf(game.page).wasDestroyCalled());
    }
}
