/*
 * Runs the DLNA side of the receiver. start brings up a UpnpServer, wired to this helper through a
 * DlnaSetUriCallback, and then an SsdpServer that announces under that server's uuid. stop tears
 * them down in reverse order. The running flag and the two server fields are the state shared
 * between these calls.
 */
package com.sollenex;

import android.content.Context;
import android.util.Log;

import java.net.DatagramSocket;

public final class DlnaHelper {
    public static final String TAG = "DlnaHelper";
    public final Context context;
    public final kotlin.jvm.functions.Function2<String, String, kotlin.Unit> playbackListener;
    public volatile boolean running;
    public SsdpServer ssdpServer;
    public UpnpServer upnpServer;

    public DlnaHelper(Context context, kotlin.jvm.functions.Function2<String, String, kotlin.Unit> playbackCallback) {
        this.context = context;
        this.playbackListener = playbackCallback;
    }

    // Starts the UPnP server on 8971 and the SSDP announcer for the given address; a failure is
    // only logged, like the other network parts of the service.
    public final void start(String ip) {
        this.running = true;
        try {
            // UPnP must start first because the SSDP announcer is built from its uuid; each field
            // is set only after its start returns, so a failure midway leaves the later field
            // null.
            UpnpServer upnpServer = new UpnpServer(this.context, ip, new DlnaSetUriCallback(this));
            upnpServer.start();
            this.upnpServer = upnpServer;
            SsdpServer ssdpServer = new SsdpServer(this.context, ip, upnpServer.uuid);
            ssdpServer.start();
            this.ssdpServer = ssdpServer;
            Log.d(TAG, "DLNA started on " + ip);
        } catch (Exception e) {
            Log.e(TAG, "Error starting DLNA", e);
        }
    }

    public final void stop() {
        this.running = false;
        try {
            SsdpServer ssdpServer = this.ssdpServer;
            if (ssdpServer != null) {
                // The flag is cleared and the socket closed before the join, so a thread blocked
                // on the socket can wake with an exception and exit instead of using up the 3000
                // ms wait.
                ssdpServer.running = false;
                try {
                    DatagramSocket datagramSocket = ssdpServer.socket;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                } catch (Exception ignored) {
                }
            }
            SsdpServer ssdpServer2 = this.ssdpServer;
            if (ssdpServer2 != null) {
                ssdpServer2.join(3000L);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping SSDP", e);
        }
        // UPnP shutdown has its own try block, so an SSDP failure does not leave the UPnP server
        // running.
        try {
            UpnpServer upnpServer = this.upnpServer;
            if (upnpServer != null) {
                upnpServer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping UPnP", e);
        }
        // Both fields are nulled whatever happened above, so a second stop only logs.
        this.ssdpServer = null;
        this.upnpServer = null;
        Log.d(TAG, "DLNA stopped");
    }

    public static final class Companion {
    }
}
