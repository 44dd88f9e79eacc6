/*
 * Hosts the game's bundled web page in a full-screen WebView and links it to native services.
 * Assets are served from the app package through a WebViewAssetLoader on a virtual https origin,
 * and navigation is held to the start page. The page calls in through Bridge, which moves each
 * action onto the UI thread before it touches room discovery, the LAN room, billing or ads. Native
 * code answers through emit, which dispatches a 'driftline:android' CustomEvent into the page.
 * publishStatus also caches the latest status so the page can poll it. File picking and mesh
 * export each cross startActivityForResult and onActivityResult, with the pending callback or JSON
 * held in a field in between.
 */
package com.ixsatec.sliparrow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameActivity extends Activity {
    private static final String DOMAIN = "appassets.androidplatform.net";
    /**
     * The asset loader maps /assets/ paths on DOMAIN to the packaged assets folder, so this URL
     * serves assets/index.html.
     */
    private static final String START = "https://" + DOMAIN + "/assets/index.html";
    private static final String SITE_HOST = "puzzle-site.example";
    /**
     * Request codes that let onActivityResult tell the file-chooser flow from the mesh-export
     * flow.
     */
    private static final int PICK_SHAPE = 11;
    private static final int SAVE_MESH = 12;
    private WebView game;
    private NearbyRooms nearby;
    private PlayStore store;
    private AdSession ads;
    /**
     * Volatile because Bridge room methods assign it on the JavaScript bridge thread while onPause
     * and onDestroy read it on the UI thread.
     */
    private volatile LanRoom lan;
    private final Bridge bridge = new Bridge();
    /**
     * Every file-chooser callback must be answered exactly once; it is held here until
     * onActivityResult or onDestroy answers it.
     */
    private ValueCallback<Uri[]> documentCallback;
    /**
     * Non-null while a save dialog is open; exportMesh refuses a second export until
     * onActivityResult clears it.
     */
    private String exportJson;
    private boolean alive = true;
    /**
     * Volatile since getStatus reads it on the bridge thread while publishStatus writes it on the
     * UI thread; it stays "{}" until the first status is published.
     */
    private volatile String status = "{}";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        game = new WebView(this);
        game.setBackgroundColor(Color.rgb(9, 25, 36));
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.rgb(9, 25, 36));
        content.addView(game);
        setContentView(content);
        // On API 30+ the window draws edge to edge, and the content is padded only for cutout and
        // keyboard insets, so hidden system bars take no space but the keyboard still pushes the
        // page up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            content.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
            content.requestApplyInsets();
        }
        enterFullscreen();
        WebSettings settings = game.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content URLs off and mixed content refused, the page can load only through
        // the https asset origin.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(false);
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        game.setWebViewClient(new WebViewClient() {
            // Only the bundled start page may be navigated to inside the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Splitting on the first '#' drops any fragment, so "index.html#level" still
                // counts as the start page; returning true cancels every other navigation.
                String target = request.getUrl().toString().split("#", 2)[0];
                return !START.equals(target);
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                WebResourceResponse response = assets.shouldInterceptRequest(url);
                // Anything the asset loader cannot serve, including requests to other hosts, gets
                // an empty 404, so nothing is fetched from elsewhere.
                if (response == null || response.getData() == null) return new WebResourceResponse("text/plain",
                        "UTF-8", 404, "Missing", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
                String path = url.getPath();
                // Module scripts are rejected unless they arrive with a JavaScript MIME type, so
                // .js and .mjs are forced to text/javascript.
                if (path != null && (path.endsWith(".mjs") || path.endsWith(".js"))) response.setMimeType("text/javascript");
                // The policy header goes only on the exact start URL, the document whose policy
                // governs the page and its scripts.
                if (START.equals(url.toString())) response.setResponseHeaders(Collections.singletonMap(
                        "Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self' "
                                + "'unsafe-inline'; img-src 'self' data: blob:; worker-src 'self' blob:; "
                                + "frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'"));
                return response;
            }
            // Republishes once the page has loaded, because the publishStatus call in onCreate can
            // run before the page's listeners exist.
            @Override public void onPageFinished(WebView view, String url) { publishStatus(); }
        });
        game.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An older callback still pending is answered with null before being replaced, so
                // it is never left waiting.
                if (documentCallback != null) documentCallback.onReceiveValue(null);
                documentCallback = cb;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                try { startActivityForResult(picker, PICK_SHAPE); }
                catch (ActivityNotFoundException e) { cb.onReceiveValue(null); documentCallback = null; }
                return true;
            }
        });
        store = new PlayStore(this);
        ads = new AdSession(this);
        // Each discovery report is forwarded to the page as a "nearby" event.
        nearby = new NearbyRooms((NsdManager) getSystemService(NSD_SERVICE),
                (token, kind, name, address) -> emit(event("type", "nearby", "token", token, "kind", kind,
                        "name", name, "address", address)));
        // Registered before loadUrl so the object is present when the page first runs.
        game.addJavascriptInterface(bridge, "DriftlineAndroid");
        game.loadUrl(START);
        // publishStatus returns early while store or ads is null, so it can only emit once both
        // exist.
        publishStatus();
        store.connect();
        ads.consent();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_SHAPE && documentCallback != null) {
            // Cancel, or a result without a URI, reports null, which the page sees as no file
            // chosen.
            documentCallback.onReceiveValue(result == RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] { data.getData() } : null);
            documentCallback = null;
        } else if (request == SAVE_MESH && exportJson != null) {
            // The field is cleared before the write starts so another export can begin; the worker
            // thread takes the local copy.
            String json = exportJson;
            exportJson = null;
            if (result == RESULT_OK && data != null && data.getData() != null) {
                Uri destination = data.getData();
                // Writes off the UI thread because the JSON can be up to 8,000,000 characters.
                // Mode "wt" truncates, so a shorter mesh leaves no old tail. Notices go through
                // runOnUiThread because emit calls evaluateJavascript.
                new Thread(() -> {
                    try (OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                        if (output == null) throw new IOException("Unavailable destination");
                        output.write(json.getBytes(StandardCharsets.UTF_8));
                        runOnUiThread(() -> notice("Mesh JSON saved."));
                    } catch (IOException | SecurityException e) {
                        runOnUiThread(() -> notice("The mesh could not be saved to this location."));
                    }
                }, "save-mesh").start();
            }
        }
    }
    @Override protected void onResume() {
        super.onResume();
        // Bars may have been revealed while the activity was away, so full screen is reapplied.
        enterFullscreen();
        if (game != null) game.onResume();
        if (store != null) store.resume();
        if (ads != null) ads.preload();
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus after a dialog or an edge swipe re-hides the bars.
        if (hasFocus) enterFullscreen();
    }
    private void enterFullscreen() {
        // API 30+ hides bars through the insets controller, and a swipe shows them briefly; older
        // versions use the sticky immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override protected void onPause() {
        // Tells the page about the open room before the WebView is paused.
        if (lan != null) emit(event("type", "roomAway"));
        if (game != null) game.onPause();
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Cleared first, so any emit triggered while the rooms close returns early instead of
        // touching the WebView being destroyed.
        alive = false;
        if (nearby != null) nearby.close();
        bridge.roomClose();
        if (documentCallback != null) documentCallback.onReceiveValue(null);
        if (store != null) store.close();
        if (ads != null) ads.close();
        game.removeJavascriptInterface("DriftlineAndroid");
        game.destroy();
        super.onDestroy();
    }
    /**
     * Gate checked by emit and by Bridge actions once they reach the UI thread.
     */
    boolean available() { return alive && !isFinishing(); }
    boolean adFree() { return store != null && store.adFree; }
    boolean entitlementChecked() { return store != null && store.entitlementChecked; }
    /**
     * Re-preloads ads and republishes status so the page sees the new adFree value.
     */
    void entitlementChanged() { if (ads != null) ads.preload(); publishStatus(); }

    /**
     * Takes alternating String keys and values, so event("type","notice","message","Hi") gives
     * {"type":"notice","message":"Hi"}. An odd count throws ArrayIndexOutOfBoundsException, and a
     * null value leaves its key out, as org.json put does. JSONException is rethrown unchecked.
     */
    static JSONObject event(Object... pairs) {
        JSONObject value = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
        return value;
    }
    void emit(JSONObject value) {
        if (!available()) return;
        // quote turns the JSON text into a JavaScript string literal, and JSON.parse in the page
        // rebuilds the object. Message text therefore stays data, for example {"a":1} becomes
        // "{\"a\":1}". Must run on the UI thread.
        String json = JSONObject.quote(value.toString());
        game.evaluateJavascript("window.dispatchEvent(new CustomEvent('driftline:android',{detail:JSON.parse("
                + json + ")}))", null);
    }
    void notice(String message) { emit(event("type", "notice", "message", message)); }
    void publishStatus() {
        // The status is cached only when it is also emitted, so getStatus and the page's last
        // event agree.
        if (!available() || ads == null || store == null) return;
        JSONObject value = event("type", "status", "adFree", store.adFree,
                "billingReady", store.offerReady(),
                "price", store.price, "adsReady", ads.canRequest(),
                "rewardReady", ads.rewardReady(), "privacyRequired", ads.privacyRequired());
        status = value.toString();
        emit(value);
    }

    /**
     * JavascriptInterface methods run on a WebView background thread. Most therefore post to the
     * UI thread and recheck available there. The room methods are synchronized on the Bridge so
     * open, send and close never interleave, with onDestroy's close too.
     */
    public final class Bridge {
        @JavascriptInterface public void browseRooms(String token) {
            runOnUiThread(() -> { if (available()) nearby.browse(token); });
        }
        @JavascriptInterface public void resolveRoom(String token, String name) {
            runOnUiThread(() -> { if (available()) nearby.resolve(token, name); });
        }
        @JavascriptInterface public void advertiseRoom(String code, int port) {
            runOnUiThread(() -> { if (available()) nearby.advertise(code, port); });
        }
        /**
         * Any existing room is closed first. Each event carries the session it was opened with, so
         * the page can ignore events from an older room. An empty address hosts; otherwise it is
         * the host to join. Once the activity is destroyed, none opens.
         */
        @JavascriptInterface public synchronized void roomOpen(String address, String session) {
            roomClose();
            if (!alive) return;
            lan = new LanRoom((peer, kind, data) -> runOnUiThread(() -> emit(
                    event("type", "lan", "session", session, "peer", peer, "kind", kind, "data", data))));
            lan.open(address);
        }
        @JavascriptInterface public synchronized void roomSend(String peer, String message) {
            if (lan != null) lan.send(peer, message);
        }
        @JavascriptInterface public synchronized void roomClose() {
            if (lan != null) { lan.close(); lan = null; }
        }
        @JavascriptInterface public void haptic(boolean blocked) {
            runOnUiThread(() -> {
                // Only while the WebView has focus; blocked selects the stronger long-press
                // feedback.
                if (game.hasWindowFocus()) game.performHapticFeedback(blocked
                        ? HapticFeedbackConstants.LONG_PRESS : HapticFeedbackConstants.VIRTUAL_KEY);
            });
        }
        /**
         * Answers synchronously from the cached string, without a hop to the UI thread.
         */
        @JavascriptInterface public String getStatus() { return status; }
        @JavascriptInterface public void reward(String token, String choice) {
            runOnUiThread(() -> ads.reward(choice, token));
        }
        @JavascriptInterface public void stageComplete() { runOnUiThread(() -> ads.stageComplete()); }
        @JavascriptInterface public void subscribe() { runOnUiThread(() -> store.buy()); }
        @JavascriptInterface public void restore() { runOnUiThread(() -> store.restore()); }
        @JavascriptInterface public void privacy() { runOnUiThread(() -> ads.privacy()); }
        @JavascriptInterface public void openUrl(String text) {
            runOnUiThread(() -> {
                // Only https links to SITE_HOST, at most 300 characters, are opened; others are
                // dropped silently.
                if (!available() || text == null || text.length() > 300) return;
                Uri address = Uri.parse(text);
                if (!"https".equals(address.getScheme()) || !SITE_HOST.equals(address.getHost())) return;
                try { startActivity(new Intent(Intent.ACTION_VIEW, address)); }
                catch (ActivityNotFoundException e) { notice("No browser is available to open this link."); }
            });
        }
        @JavascriptInterface public void exportMesh(String json) {
            runOnUiThread(() -> {
                // Drops the request while another export is pending, or when the JSON is null or
                // over 8,000,000 characters.
                if (!available() || exportJson != null || json == null || json.length() > 8_000_000) return;
                exportJson = json;
                Intent output = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "sliparrow-mesh.json");
                try { startActivityForResult(output, SAVE_MESH); }
                catch (ActivityNotFoundException e) {
                    exportJson = null;
                    notice("The system file picker is unavailable.");
                }
            });
        }
        @JavascriptInterface public void manageSubscription() {
            runOnUiThread(() -> {
                // Builds the subscriptions page address with sku and package query parameters; if
                // nothing can open it, a notice tells the player what to do.
                Uri address = Uri.parse("https://play.google.com/store/account/subscriptions")
                        .buildUpon().appendQueryParameter("sku", "driftline_plus")
                        .appendQueryParameter("package", getPackageName()).build();
                try { startActivity(new Intent(Intent.ACTION_VIEW, address)); }
                catch (ActivityNotFoundException e) {
                    notice("Open Subscriptions in Google Play to manage your plan.");
                }
            });
        }
    }
}
