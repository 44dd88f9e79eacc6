/*
 * The README's start command: starts the app under Robolectric the way the launcher does and prints
 * the address that the WebView loaded and the status that the page gets from getStatus(). It asserts
 * nothing, and Surefire runs it only when it is named (-Dtest=StartApp).
 */
package com.ixsatec.sliparrow;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        LaunchedGame game = new LaunchedGame();
        System.out.println("Loaded: " + shadowOf(game.page).getLastLoadedUrl());
        System.out.println("Status: " + game.bridge.getStatus());
    }
}
