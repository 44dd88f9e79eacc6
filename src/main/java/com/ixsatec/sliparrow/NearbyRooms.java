/*
 * Runs a local-network DNS-SD browse for rooms of one service type, resolves a chosen room to an
 * IPv4 endpoint, and can advertise this device's own room. Results go out through Events.emit as
 * (scan token, event kind, name, endpoint). A scan token names the current browse. Every NSD
 * callback is posted to the main looper and dropped once scan no longer equals its token, so
 * results from an abandoned browse never reach the listener. close ends both the browse and the
 * advert.
 */
package com.ixsatec.sliparrow;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

final class NearbyRooms {
  /**
   * scan is empty for publish errors, and endpoint is filled only for "resolved", as host:port.
   */
  interface Events { void emit(String scan, String event, String name, String endpoint); }
  private static final String TYPE = "_sliparrow._tcp.";
  private final NsdManager nsd;
  private final Events events;
  /**
   * Listener callbacks are forwarded through this handler, so scan, rooms and advert are changed
   * on the main looper.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Found services keyed by service name, so a repeat name replaces the earlier entry; cleared
   * whenever the token changes.
   */
  private final Map<String, NsdServiceInfo> rooms = new HashMap<>();
  private String scan = "";
  /**
   * Holds "code:port" of the current registration, or empty when nothing is advertised.
   */
  private String advert = "";
  private NsdManager.DiscoveryListener browser;
  private NsdManager.RegistrationListener publisher;
  NearbyRooms(NsdManager nsd, Events events) { this.nsd = nsd; this.events = events; }

  void browse(String token) {
    // Calling again with the same token is a no-op, so discovery is not restarted; any other
    // token, including empty, drops the cached rooms.
    if (scan.equals(token)) return; scan = token; rooms.clear();
    // Errors while stopping the old listener are swallowed so a new browse can still start.
    if (browser != null) { try { nsd.stopServiceDiscovery(browser); } catch (RuntimeException ignored) { } browser = null; }
    if (token.isEmpty()) return;
    browser = new NsdManager.DiscoveryListener() {
      public void onStartDiscoveryFailed(String type, int error) { main.post(() -> { if (scan.equals(token)) events.emit(token, "scanError", "", ""); }); }
      public void onStopDiscoveryFailed(String type, int error) { }
      public void onDiscoveryStarted(String type) { }
      public void onDiscoveryStopped(String type) { }
      public void onServiceFound(NsdServiceInfo info) {
        // Example: browse("a") then browse("b") before a's result arrives; the posted check sees
        // scan "b" and drops the "a" result.
        main.post(() -> { if (!scan.equals(token)) return; rooms.put(info.getServiceName(), info); events.emit(token, "found", info.getServiceName(), ""); });
      }
      public void onServiceLost(NsdServiceInfo info) {
        main.post(() -> { if (!scan.equals(token)) return; rooms.remove(info.getServiceName()); events.emit(token, "lost", info.getServiceName(), ""); });
      }
    };
    // A synchronous failure emits scanError directly rather than through the handler.
    try { nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, browser); }
    catch (RuntimeException ignored) { events.emit(token, "scanError", "", ""); }
  }

  void resolve(String token, String name) {
    // Resolution is only served for the current scan, and an unknown name answers "unavailable" at
    // once.
    if (!scan.equals(token)) return; NsdServiceInfo info = rooms.get(name);
    if (info == null) { events.emit(token, "unavailable", name, ""); return; }
    try { nsd.resolveService(info, new NsdManager.ResolveListener() {
      public void onResolveFailed(NsdServiceInfo info, int error) {
        main.post(() -> { if (scan.equals(token)) events.emit(token, "unavailable", name, ""); });
      }
      public void onServiceResolved(NsdServiceInfo resolved) {
        main.post(() -> {
          // The token is checked again because resolution finishes asynchronously.
          if (!scan.equals(token)) return; InetAddress host = resolved.getHost();
          // Prefer a private IPv4 address when the service reports several.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) for (InetAddress a : resolved.getHostAddresses()) if (a instanceof Inet4Address && a.isSiteLocalAddress()) { host = a; break; }
          if (rooms.containsKey(name) && host instanceof Inet4Address && host.isSiteLocalAddress()) events.emit(token, "resolved", name, host.getHostAddress() + ":" + resolved.getPort());
          else events.emit(token, "unavailable", name, "");
        });
      }
    }); } catch (RuntimeException ignored) { events.emit(token, "unavailable", name, ""); }
  }

  void advertise(String code, int port) {
    // A port of zero or less means stop advertising; advertise("ABCD", 5000) gives "ABCD:5000", so
    // changing code or port re-registers.
    String next = port > 0 ? code + ":" + port : "";
    if (advert.equals(next)) return; advert = next;
    if (publisher != null) { try { nsd.unregisterService(publisher); } catch (RuntimeException ignored) { } publisher = null; }
    if (next.isEmpty()) return;
    NsdServiceInfo info = new NsdServiceInfo(); info.setServiceName(code); info.setServiceType(TYPE); info.setPort(port);
    publisher = new NsdManager.RegistrationListener() {
      public void onServiceRegistered(NsdServiceInfo r) { }
      // advert is cleared only if it still matches this registration, which lets a later identical
      // advertise call retry instead of returning early.
      public void onRegistrationFailed(NsdServiceInfo r, int e) { main.post(() -> { if (advert.equals(next)) { advert = ""; events.emit("", "publishError", "", ""); } }); }
      public void onServiceUnregistered(NsdServiceInfo r) { }
      public void onUnregistrationFailed(NsdServiceInfo r, int e) { }
    };
    try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, publisher); }
    catch (RuntimeException ignored) { advert = ""; events.emit("", "publishError", "", ""); }
  }

  /**
   * An empty token and port 0 tear down both the browse and the advert.
   */
  void close() { browse(""); advertise("", 0); }
}
