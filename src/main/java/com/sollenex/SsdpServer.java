/*
 * Runs the SSDP side on its own daemon thread. run takes a Wi-Fi multicast lock, binds the port,
 * joins the group, sends alive NOTIFY messages through announce, and then blocks in a receive loop
 * that passes each M-SEARCH to answer. targets and usn supply the per-target fields for both
 * replies and announcements. The loop ends when running is cleared or receive throws, for example
 * after another thread closes socket. The finally block then closes the socket, sends byebye and
 * releases the lock.
 */
package com.sollenex;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * SSDP part of the DLNA renderer: listens on UDP 1900 in the group 239.255.255.250 on the
 * interface of the given address only, answers M-SEARCH with the description's LOCATION and
 * announces the device with NOTIFY (alive on start, byebye on stop).
 */
public final class SsdpServer extends Thread {
    public static final String GROUP = "239.255.255.250";
    public static final int PORT = 1900;
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AVTRANSPORT_TYPE = "urn:schemas-upnp-org:service:AVTransport:1";
    public final Context context;
    public final String ip;
    public final String uuid;
    public final String location;
    /**
     * Checked on every loop pass and in the catch. An exception while it is still true is logged
     * as an error; once it is false, the exception is treated as a normal shutdown.
     */
    public volatile boolean running;
    /**
     * Published before the loop, so another thread can close it; closing makes the blocked receive
     * throw, which ends run.
     */
    public volatile DatagramSocket socket;

    public SsdpServer(Context context, String ip, String uuid) {
        super("SSDP-Server");
        this.context = context;
        this.ip = ip;
        this.uuid = uuid;
        // Built from ip and UpnpServer.PORT, so the HTTP server must be bound to the same address
        // for control points to fetch the description.
        this.location = "http://" + ip + ":" + UpnpServer.PORT + "/description.xml";
        this.running = true;
        // As a daemon thread it does not keep the process alive by itself.
        setDaemon(true);
    }

    // The notification types announced, and answered when an M-SEARCH names one (or ssdp:all)
    public final String[] targets() {
        return new String[]{"upnp:rootdevice", "uuid:" + this.uuid, DEVICE_TYPE, AVTRANSPORT_TYPE};
    }

    public final String usn(String target) {
        // The uuid target is its own USN; any other target becomes uuid::target, for example
        // uuid:abc::upnp:rootdevice.
        return target.startsWith("uuid:") ? target : "uuid:" + this.uuid + "::" + target;
    }

    @Override
    public final void run() {
        WifiManager.MulticastLock lock = null;
        NetworkInterface ni = null;
        try {
            WifiManager wm = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            lock = wm.createMulticastLock("dlna-ssdp");
            // Without this lock, Wi-Fi may filter incoming multicast. If taking the lock fails,
            // the failure is only logged and the server carries on.
            lock.acquire();
        } catch (Exception e) {
            Log.w(DlnaHelper.TAG, "No multicast lock", e);
        }
        try {
            ni = NetworkInterface.getByInetAddress(InetAddress.getByName(this.ip));
            MulticastSocket multicastSocket = new MulticastSocket(null);
            // Address reuse has to be set before bind, which is why the socket is created unbound;
            // reuse lets other SSDP listeners share port 1900.
            multicastSocket.setReuseAddress(true);
            multicastSocket.bind(new InetSocketAddress(PORT));
            this.socket = multicastSocket;
            // If no interface owns ip, the group is not joined, so only unicast traffic to the
            // port arrives, and announce sends nothing.
            if (ni != null) {
                multicastSocket.setNetworkInterface(ni);
                multicastSocket.joinGroup(new InetSocketAddress(GROUP, PORT), ni);
            }
            announce(ni, "ssdp:alive");
            // One buffer is reused for every packet; each message is decoded from the received
            // length only, and datagrams longer than 2048 bytes are cut off.
            byte[] buf = new byte[2048];
            while (this.running) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                multicastSocket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                try {
                    if (message.startsWith("M-SEARCH")) {
                        answer(multicastSocket, message, packet);
                    }
                } catch (Exception e) {
                    Log.w(DlnaHelper.TAG, "SSDP reply to " + packet.getSocketAddress() + " failed", e);
                }
            }
        } catch (Exception e) {
            if (this.running) {
                Log.e(DlnaHelper.TAG, "SSDP error", e);
            }
        } finally {
            this.running = false;
            DatagramSocket datagramSocket = this.socket;
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            // byebye is sent even when run ends with an error, but only if an interface was found.
            announce(ni, "ssdp:byebye");
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    // Answers with one unicast reply for the searched target, or one for each target on ssdp:all
    public final void answer(DatagramSocket datagramSocket, String message, DatagramPacket packet) throws Exception {
        String st = header(message, "ST");
        // A search without an ST header gets no reply.
        if (st == null) {
            return;
        }
        for (String target : targets()) {
            // ssdp:all must match exactly, while the named targets are compared ignoring case.
            if (st.equals("ssdp:all") || st.equalsIgnoreCase(target)) {
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + this.location
                        + "\r\nSERVER: Android/" + Build.VERSION.RELEASE + " UPnP/1.0 VideoCast/1.0\r\nST: " + target
                        + "\r\nUSN: " + usn(target) + "\r\nContent-Length: 0\r\n\r\n";
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                datagramSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            }
        }
    }

    public static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    // NOTIFY goes to the group from the given interface only; a failure is only logged
    public final void announce(NetworkInterface ni, String nts) {
        if (ni == null) {
            return;
        }
        // Bound to ip on an ephemeral port, so announcements leave from the renderer's address
        // rather than from port 1900.
        try (MulticastSocket sender = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(this.ip), 0))) {
            sender.setNetworkInterface(ni);
            // A TTL of 4 limits how many router hops each NOTIFY can cross.
            sender.setTimeToLive(4);
            for (String target : targets()) {
                String message = String.format(Locale.US, "NOTIFY * HTTP/1.1\r\nHOST: %s:%d\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: %s\r\nNT: %s\r\nNTS: %s\r\nSERVER: Android/%s UPnP/1.0 VideoCast/1.0\r\nUSN: %s\r\n\r\n",
                        GROUP, PORT, this.location, target, nts, Build.VERSION.RELEASE, usn(target));
                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                sender.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), PORT));
            }
        } catch (Exception e) {
            Log.w(DlnaHelper.TAG, "SSDP " + nts + " not sent", e);
        }
    }
}
