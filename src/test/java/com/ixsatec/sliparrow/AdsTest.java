/*
 * Drives the ads side of the bridge as the page would, through a freshly launched game, and checks
 * what follows: the reward answer the page receives, the notices for unreadable reward requests
 * and for privacy, and the Ads log lines that mark a shown interstitial.
 */
package com.ixsatec.sliparrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchedGame.RecordingWebView.class)
public class AdsTest {
    /**
     * Interstitials are counted from the Ads log tag, taking only lines that begin with Showing
     * interstitial.
     */
    private static long interstitialsShown() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("Showing interstitial")).count();
    }

    @Test public void aRewardedAdAnswersTheRequestWithTheEarnedReward() throws Exception {
        LaunchedGame game = new LaunchedGame();
        game.bridge.reward("r1", "life");
        // The exact JSON text pins the field order and the empty message, and next passes over
        // earlier events of other types, such as the status sent at launch.
        assertEquals("{\"type\":\"reward\",\"kind\":\"life\",\"requestId\":\"r1\",\"earned\":true,\"message\":\"\"}",
                game.next("reward").toString());
    }

    @Test public void anUnknownKindOrAnEmptyIdIsNotRead() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // coins is a kind the bridge does not take, and an empty request id is refused as well;
        // each gives the same notice, read as the last one since the previous read.
        game.bridge.reward("r1", "coins");
        assertEquals("This reward request could not be read.", game.lastNotice());
        game.bridge.reward("", "life");
        assertEquals("This reward request could not be read.", game.lastNotice());
    }

    @Test public void anInterstitialShowsFromTheThirdStage() throws Exception {
        LaunchedGame game = new LaunchedGame();
        game.bridge.stageComplete();
        game.bridge.stageComplete();
        // Running the main looper lets posted ad work happen before the log is counted.
        LaunchedGame.idle();
        assertEquals(0, interstitialsShown());
        // Two completed stages show nothing, the third shows one interstitial, and a fourth
        // straight after shows no second one.
        game.bridge.stageComplete();
        LaunchedGame.idle();
        assertEquals(1, interstitialsShown());
        game.bridge.stageComplete();
        LaunchedGame.idle();
        assertEquals(1, interstitialsShown());
    }

    @Test public void privacyChoicesNeedNoFormWhenNotRequired() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // No consent form is required under this setup, so asking for privacy choices only reports
        // that they are up to date.
        game.bridge.privacy();
        assertEquals("Privacy choices are up to date.", game.lastNotice());
    }
}
