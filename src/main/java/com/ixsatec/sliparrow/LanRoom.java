/*
 * Runs a small TCP room on the local network. With an empty address it hosts a ServerSocket on a
 * site-local IPv4 address; otherwise it joins one host given as "ip:port". Each link carries
 * writeUTF frames, read back by one thread per peer. Everything is reported through Events as
 * (peer, kind, data), with kinds hosted, connected, message, left and error. close sets the shared
 * closed flag and closes every socket, which unblocks accept and reads so their threads end.
 */
package com.ixsatec.sliparrow;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LanRoom implements Closeable {
    interface Events {
        void send(String peer, String kind, String data);
    }

    final Events events;
    /**
     * Keyed by a random UUID per guest on the host; a joining client has one entry, "host". A
     * concurrent map because reader threads remove their own entries.
     */
    private final Map<String, Socket> peers = new ConcurrentHashMap<>();
    /**
     * One thread, so writes from send leave in call order and frames never interleave on a socket.
     */
    private final ExecutorService outbound = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    private volatile ServerSocket server;

    LanRoom(Events events) { this.events = events; }

    // Prefers a Wi-Fi or hotspot interface; otherwise falls back to the first other site-local IPv4 address.
    static InetAddress localAddress() throws IOException {
        InetAddress preferred = null;
        for (NetworkInterface networkInterface
                : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) continue;
                String name = networkInterface.getName();
                boolean wireless = name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan");
                if (wireless) return address;
                if (preferred == null) preferred = address;
            }
        }
        if (preferred != null) return preferred;
        throw new IOException("Connect to a local Wi-Fi network first.");
    }

    void open(String address) {
        new Thread(() -> {
            try {
                if (address.isEmpty()) {
                    InetAddress host = localAddress();
                    // Port 0 lets the system choose a free port; 8 is the backlog.
                    ServerSocket listener = new ServerSocket(0, 8, host);
                    // Locked with close, so a close that lands between bind and assignment still
                    // closes the listener.
                    synchronized (this) {
                        if (closed) { listener.close(); return; }
                        server = listener;
                    }
                    events.send("host", "hosted", host.getHostAddress() + ":" + listener.getLocalPort());
                    // close closes the server socket, so accept throws; the catch stays silent
                    // because closed is set.
                    while (!closed) {
                        Socket socket = listener.accept();
                        // At most 7 guests; further connections are accepted and closed at once.
                        if (peers.size() >= 7) { socket.close(); continue; }
                        attach(UUID.randomUUID().toString(), socket);
                    }
                    return;
                }
                // Needs exactly "ip:port" with a dotted numeric address of 7 to 15 characters that
                // is site-local. A bad port makes parseInt throw, which ends as an error event.
                String[] parts = address.trim().split(":");
                if (parts.length != 2 || !parts[0].matches("[0-9.]{7,15}")) throw new IOException();
                InetAddress destination = InetAddress.getByName(parts[0]);
                if (!destination.isSiteLocalAddress()) throw new IOException();
                Socket socket = new Socket();
                try {
                    // 5-second connect timeout; on failure the socket is closed before the error
                    // is rethrown.
                    socket.connect(new InetSocketAddress(destination, Integer.parseInt(parts[1])), 5000);
                    attach("host", socket);
                } catch (Exception e) { socket.close(); throw e; }
            } catch (Exception e) {
                if (!closed) events.send("", "error", "Could not open room. Check Wi-Fi and the room address.");
            }
        }, "room-connect").start();
    }

    /**
     * Locked with close, so no socket is added after close has emptied peers.
     */
    private synchronized void attach(String peer, Socket socket) throws IOException {
        if (closed) { socket.close(); return; }
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        peers.put(peer, socket);
        events.send(peer, "connected", "");
        new Thread(() -> {
            try (DataInputStream input = new DataInputStream(socket.getInputStream())) {
                while (!closed) {
                    String data = input.readUTF();
                    // A frame longer than 8192 characters ends that peer's connection.
                    if (data.length() > 8192) break;
                    events.send(peer, "message", data);
                }
            } catch (IOException ignored) {
            } finally {
                // Runs however the reader ends. It reports "left" only while the room is still
                // open, so close produces no left events.
                peers.remove(peer);
                try { socket.close(); } catch (IOException ignored) {}
                if (!closed) events.send(peer, "left", "");
            }
        }, "room-peer").start();
    }

    synchronized void send(String peer, String data) {
        // Oversized or unknown-peer messages are dropped. A failed write closes the socket, which
        // ends that peer's reader and reports "left".
        if (closed || data.length() > 8192) return;
        Socket socket = peers.get(peer);
        if (socket == null) return;
        outbound.execute(() -> {
            try { new DataOutputStream(socket.getOutputStream()).writeUTF(data); }
            catch (IOException e) { try { socket.close(); } catch (IOException ignored) {} }
        });
    }

    @Override public synchronized void close() {
        closed = true;
        outbound.shutdownNow();
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        for (Socket socket : peers.values()) try { socket.close(); } catch (IOException ignored) {}
        peers.clear();
    }
}
