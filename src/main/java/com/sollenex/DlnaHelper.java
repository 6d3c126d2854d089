package com.sollenex;

import android.content.Context;
import android.util.Log;

import java.net.DatagramSocket;

public final class DlnaHelper {
    public static final String TAG = "DlnaHelper";
    public final Context context;
    public final u2.p_2 playbackListener;
    public volatile boolean running;
    public SsdpServer ssdpServer;
    public UpnpServer upnpServer;

    public DlnaHelper(Context context, u2.p_2 playbackCallback) {
        this.context = context;
        this.playbackListener = playbackCallback;
    }

    public final void stop() {
        this.running = false;
        try {
            SsdpServer ssdpServer = this.ssdpServer;
            if (ssdpServer != null) {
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
        try {
            UpnpServer upnpServer = this.upnpServer;
            if (upnpServer != null) {
                upnpServer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping UPnP", e);
        }
        this.ssdpServer = null;
        this.upnpServer = null;
        Log.d(TAG, "DLNA stopped");
    }

    public static final class Companion {
    }
}
