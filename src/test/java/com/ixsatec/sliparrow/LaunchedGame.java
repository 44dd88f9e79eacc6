/*
 * Test helper: starts GameActivity from the launcher's intent, as the app starts, and reads what the
 * page receives, every driftline:android event that native code dispatches into the WebView.
 */
package com.ixsatec.sliparrow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

final class LaunchedGame {
    /**
     * Keeps every script that the WebView evaluates, where Robolectric's own shadow keeps the last.
     * Test classes that read events name it in @Config(shadows = ...).
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final ActivityController<? extends GameActivity> controller;
    final GameActivity activity;
    final WebView page;
    final GameActivity.Bridge bridge;
    private int read;

    LaunchedGame() throws ClassNotFoundException { this(true); }

    /**
     * Starts the activity that the package manager names in the app's launch intent and resumes it;
     * shown, its window is then shown and focused and the main thread run until idle, so that the
     * services' first answers have arrived.
     */
    LaunchedGame(boolean shown) throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixsatec.sliparrow");
        Class<? extends GameActivity> screen = Class.forName(launch.getComponent().getClassName())
                .asSubclass(GameActivity.class);
        controller = Robolectric.buildActivity(screen, launch).create().start().postCreate(null).resume();
        if (shown) controller.visible().windowFocusChanged(true);
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        bridge = (GameActivity.Bridge) shadowOf(page).getJavascriptInterface("DriftlineAndroid");
        if (shown) idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The events that the page has received since the last call, once the main thread is idle.
     */
    List<JSONObject> events() throws Exception {
        idle();
        List<String> scripts = Shadow.<RecordingWebView>extract(page).scripts;
        List<JSONObject> events = new ArrayList<>();
        while (read < scripts.size()) {
            String script = scripts.get(read++);
            String literal = script.substring(script.indexOf("JSON.parse(") + 11, script.lastIndexOf(")}))"));
            events.add(new JSONObject((String) new JSONTokener(literal).nextValue()));
        }
        return events;
    }

    /**
     * The next event of this type, waiting up to ten seconds for background threads; events of other
     * types before it are passed over.
     */
    JSONObject next(String type) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (JSONObject event : events()) if (event.getString("type").equals(type)) return event;
        }
        throw new AssertionError("The page received no " + type + " event.");
    }

    /**
     * The last event of this type that the page has received since the last read, or null.
     */
    JSONObject last(String type) throws Exception {
        JSONObject last = null;
        for (JSONObject event : events()) if (event.getString("type").equals(type)) last = event;
        return last;
    }

    /**
     * The message of the last notice that the page has received, or null.
     */
    String lastNotice() throws Exception {
        JSONObject notice = last("notice");
        return notice == null ? null : notice.getString("message");
    }
}
