/*
 * Checks the bridge calls that act on the device: haptic feedback, opening links, picking a shape
 * file and saving an exported mesh. Each test calls the bridge or the WebChromeClient, then plays
 * the system's part through the activity shadow, handing results back to the activity as a picker
 * or save dialog would, and reads what the page or the activity got.
 */
package com.ixsatec.sliparrow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchedGame.RecordingWebView.class)
public class PageTest {
    @Test public void hapticFeedbackFollowsTheBlockedFlagWhileFocused() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // While the window has focus, haptic(true) performs LONG_PRESS and haptic(false)
        // VIRTUAL_KEY.
        game.bridge.haptic(true);
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(game.page).lastHapticFeedbackPerformed());
        game.bridge.haptic(false);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(game.page).lastHapticFeedbackPerformed());
        // Once focus is lost haptic does nothing, so the last feedback performed stays
        // VIRTUAL_KEY.
        game.controller.windowFocusChanged(false);
        game.bridge.haptic(true);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(game.page).lastHapticFeedbackPerformed());
    }

    @Test public void onlyShortHttpsLinksToThePuzzleSiteOpen() throws Exception {
        LaunchedGame game = new LaunchedGame();
        ShadowActivity shadow = shadowOf(game.activity);
        game.bridge.openUrl("http://puzzle-site.example/daily");
        game.bridge.openUrl("https://other.example/daily");
        game.bridge.openUrl("https://puzzle-site.example/" + "a".repeat(300));
        assertNull(shadow.getNextStartedActivity());
        // Only an https link to puzzle-site.example of normal length starts ACTION_VIEW with the
        // same URL.
        game.bridge.openUrl("https://puzzle-site.example/daily");
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://puzzle-site.example/daily", view.getDataString());
    }

    @Test public void aPickedShapeFileReachesThePageAndACancelAnswersNull() throws Exception {
        LaunchedGame game = new LaunchedGame();
        ShadowActivity shadow = shadowOf(game.activity);
        Uri shape = Uri.parse("content://documents/shape.svg");
        // A one-slot array lets the lambda store the answer that the chooser hands back.
        Uri[][] chosen = new Uri[1][];
        shadowOf(game.page).getWebChromeClient().onShowFileChooser(game.page, value -> chosen[0] = value, null);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // RESULT_OK with a data URI reaches the page as a one-element array.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(shape));
        assertArrayEquals(new Uri[] { shape }, chosen[0]);
        // A second chooser cancelled with no data must answer null, replacing the earlier pick.
        shadowOf(game.page).getWebChromeClient().onShowFileChooser(game.page, value -> chosen[0] = value, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test public void anExportedMeshIsSavedWhereThePlayerChoseAndASecondExportWaits() throws Exception {
        LaunchedGame game = new LaunchedGame();
        ShadowActivity shadow = shadowOf(game.activity);
        Uri document = Uri.parse("content://documents/sliparrow-mesh.json");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The stream is registered before the save, so the resolver opens this buffer for the
        // chosen document.
        shadowOf(game.activity.getContentResolver()).registerOutputStream(document, saved);
        // The second export arrives while the first save dialog is open, so it waits instead of
        // starting a second CREATE_DOCUMENT.
        game.bridge.exportMesh("{\"vertices\":[0,1,2]}");
        game.bridge.exportMesh("{\"vertices\":[]}");
        Intent save = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertNull(shadow.getNextStartedActivityForResult());
        shadow.receiveResult(save, Activity.RESULT_OK, new Intent().setData(document));
        // Once a document is picked, the first mesh's JSON is written there as UTF-8 and the page
        // is told it was saved.
        assertEquals("Mesh JSON saved.", game.next("notice").getString("message"));
        assertEquals("{\"vertices\":[0,1,2]}", saved.toString(StandardCharsets.UTF_8));
    }
}
