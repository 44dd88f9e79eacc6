/*
 * The README's start command: starts the app under Robolectric the way the launcher does and prints
 * the address that the WebView loaded and the status that the page gets from getStatus(). It asserts
 * nothing, and Surefire runs it only when it is named (-Dtest=StartApp).
 */
package com.ixsatec.sliparrow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixsatec.sliparrow");
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        GameActivity.Bridge bridge = (GameActivity.Bridge) shadowOf(page).getJavascriptInterface("DriftlineAndroid");
        System.out.println("Loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("Status: " + bridge.getStatus());
    }
}
