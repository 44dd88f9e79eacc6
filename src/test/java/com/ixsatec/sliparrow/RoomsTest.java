/*
 * Checks nearby rooms found through network service discovery and the LAN link between a host and
 * a guest. Discovery, resolution and registration are played through Robolectric's NsdManager
 * shadow, whose stored listeners the tests call by hand, and each answer is read back as a nearby
 * event carrying the token of the scan. Hosting uses real sockets: a LanRoom guest connects to the
 * hosted address and messages travel both ways, while the kernel's TCP tables show whether a
 * destroyed screen still opens a listener.
 */
package com.ixsatec.sliparrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchedGame.RecordingWebView.class)
public class RoomsTest {
    /**
     * The service type that scans and adverts use; the shadow's listeners are looked up by it.
     */
    private static final String TYPE = "_sliparrow._tcp.";

    /**
     * Bare service info with only a name and type, as discovery reports a room before it is
     * resolved.
     */
    private static NsdServiceInfo room(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    private static ShadowNsdManager nsd(LaunchedGame game) {
        return shadowOf((NsdManager) game.activity.getSystemService(Context.NSD_SERVICE));
    }

    /**
     * Asks for the room and plays the network's answer: the room at host, port 40123.
     */
    private static void resolve(LaunchedGame game, String token, NsdServiceInfo found, String host) throws Exception {
        // resolveRoom passes only a name, so the bridge has to find the info it got on discovery;
        // the resolve listener is then fetched by that same found object.
        game.bridge.resolveRoom(token, found.getServiceName());
        NsdServiceInfo resolved = room(found.getServiceName());
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(40123);
        nsd(game).getResolveListeners(found).get(0).onServiceResolved(resolved);
    }

    private static void assertNearby(JSONObject event, String token, String kind, String name, String address) throws Exception {
        assertEquals(token, event.getString("token"));
        assertEquals(kind, event.getString("kind"));
        assertEquals(name, event.getString("name"));
        assertEquals(address, event.getString("address"));
    }

    @Test public void browsingFindsResolvesAndLosesRooms() throws Exception {
        LaunchedGame game = new LaunchedGame();
        game.bridge.browseRooms("t1");
        // The first discovery listener for TYPE belongs to scan t1.
        NsdManager.DiscoveryListener browser = nsd(game).getDiscoveryListeners(TYPE).get(0);
        NsdServiceInfo found = room("ABCD");
        browser.onServiceFound(found);
        assertNearby(game.next("nearby"), "t1", "found", "ABCD", "");
        resolve(game, "t1", found, "192.168.77.20");
        assertNearby(game.next("nearby"), "t1", "resolved", "ABCD", "192.168.77.20:40123");
        browser.onServiceLost(found);
        assertNearby(game.next("nearby"), "t1", "lost", "ABCD", "");
        // A failed start of discovery reaches the page as scanError with empty name and address.
        browser.onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR);
        assertNearby(game.next("nearby"), "t1", "scanError", "", "");
    }

    @Test public void anOlderScanIsDroppedAndAnUnknownOrPublicRoomIsUnavailable() throws Exception {
        LaunchedGame game = new LaunchedGame();
        game.bridge.browseRooms("t1");
        NsdManager.DiscoveryListener old = nsd(game).getDiscoveryListeners(TYPE).get(0);
        // Starting scan t2 drops t1's listener, so a room it still reports sends no nearby event.
        game.bridge.browseRooms("t2");
        old.onServiceFound(room("OLD"));
        assertTrue(game.events().stream().noneMatch(event -> event.optString("type").equals("nearby")));
        // OLD was never found by the current scan, so resolving it answers unavailable.
        game.bridge.resolveRoom("t2", "OLD");
        assertNearby(game.next("nearby"), "t2", "unavailable", "OLD", "");
        NsdServiceInfo found = room("WXYZ");
        nsd(game).getDiscoveryListeners(TYPE).get(0).onServiceFound(found);
        game.next("nearby");
        resolve(game, "t2", found, "203.0.113.7");
        assertNearby(game.next("nearby"), "t2", "unavailable", "WXYZ", "");
    }

    @Test public void advertisingRegistersTheRoomPortAndPortZeroStops() throws Exception {
        LaunchedGame game = new LaunchedGame();
        game.bridge.advertiseRoom("ABCD", 40123);
        // The registration listener is found by an info with the same name and type, and the
        // registered port must be the one given.
        NsdManager.RegistrationListener publisher = nsd(game).getRegistrationListener(room("ABCD"));
        assertEquals(40123, nsd(game).getRegisteredServiceInfo(publisher).getPort());
        // A failed registration reaches the page as publishError with an empty token.
        publisher.onRegistrationFailed(room("ABCD"), NsdManager.FAILURE_ALREADY_ACTIVE);
        assertNearby(game.next("nearby"), "", "publishError", "", "");
        game.bridge.advertiseRoom("ABCD", 40123);
        // Port 0 stops advertising, so no registration stays for ABCD after the second advert.
        game.bridge.advertiseRoom("ABCD", 0);
        assertNull(nsd(game).getRegistrationListener(room("ABCD")));
    }

    @Test public void aHostedRoomCarriesMessagesBothWaysToAGuest() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // An empty address hosts a room; its data is the host address and port, expected on
        // 192.168.77.1.
        game.bridge.roomOpen("", "s1");
        JSONObject hosted = game.next("lan");
        assertEquals("hosted", hosted.getString("kind"));
        assertTrue(hosted.getString("data").startsWith("192.168.77.1:"));
        BlockingQueue<String> guestHeard = new LinkedBlockingQueue<>();
        // The guest's callback joins peer, kind and data with spaces, so an empty data field
        // leaves a trailing space, as in host connected followed by a space.
        try (LanRoom guest = new LanRoom((peer, kind, data) -> guestHeard.add(peer + " " + kind + " " + data))) {
            guest.open(hosted.getString("data"));
            assertEquals("host connected ", guestHeard.poll(10, TimeUnit.SECONDS));
            JSONObject connected = game.next("lan");
            assertEquals("connected", connected.getString("kind"));
            assertEquals("s1", connected.getString("session"));
            String peer = connected.getString("peer");
            // The peer id from the connected event is what addresses the guest when sending.
            game.bridge.roomSend(peer, "move 3");
            assertEquals("host message move 3", guestHeard.poll(10, TimeUnit.SECONDS));
            guest.send("host", "move 4");
            JSONObject message = game.next("lan");
            assertEquals(peer + " message move 4", message.getString("peer") + " " + message.getString("kind") + " "
                    + message.getString("data"));
            // Closing the room tells the guest host left; try-with-resources then closes the
            // guest.
            game.bridge.roomClose();
            assertEquals("host left ", guestHeard.poll(10, TimeUnit.SECONDS));
        }
    }

    /**
     * The sockets listening on 192.168.77.1, from the kernel's TCP tables; addresses are in
     * little-endian hex, and on Java's IPv6 sockets in their IPv4-mapped form.
     */
    private static long listeners() throws Exception {
        long count = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            count += Files.readAllLines(Paths.get(table)).stream().map(line -> line.trim().split("\\s+"))
                    .filter(fields -> fields[1].matches("(0{16}FFFF0{4})?014DA8C0:.*") && fields[3].equals("0A")).count();
        }
        return count;
    }

    @Test public void noRoomIsHostedOnceTheScreenIsDestroyed() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // The screen is destroyed before a room is asked for, and after a second's wait the
        // listening count must not have grown.
        game.controller.pause().stop().destroy();
        long before = listeners();
        game.bridge.roomOpen("", "s3");
        Thread.sleep(1000);
        assertEquals(before, listeners());
    }

    @Test public void aBadRoomAddressEndsInAnError() throws Exception {
        LaunchedGame game = new LaunchedGame();
        // room-7 is not a host:port address, so opening it as a guest ends in an error event for
        // session s2.
        game.bridge.roomOpen("room-7", "s2");
        JSONObject error = game.next("lan");
        assertEquals("error", error.getString("kind"));
        assertEquals("s2", error.getString("session"));
    }
}
