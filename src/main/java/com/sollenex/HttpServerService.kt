/*
 * Runs as a foreground service that, on its first start command, starts a local HTTP server,
 * registers it through NsdHelper and, if a LAN IPv4 address can be found, starts DlnaHelper. Every
 * URL reported by the HTTP or DLNA callback is passed to broadcastUrl as a local broadcast for
 * other parts of the app. onCreate creates the notification channel before it posts the foreground
 * notification. onStartCommand fills the nullable fields, and onDestroy stops whatever they hold.
 */
package com.sollenex

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.app.NotificationChannel
import android.content.pm.ServiceInfo
import java.net.Inet4Address
import java.net.NetworkInterface

class HttpServerService : Service() {

    /**
     * Null until a server has started; onStartCommand uses null as its test for whether a server
     * is running.
     */
    private var httpServer: CastHttpServer? = null
    private var nsdHelper: NsdHelper? = null
    private var dlnaHelper: DlnaHelper? = null

    companion object {
        private const val TAG = "HttpServerService"

        /**
         * LocalBroadcastManager delivers only to receivers inside this app's process. The title
         * extra is left out when null, so receivers must treat a missing "video_title" as no
         * title.
         */
        fun broadcastUrl(service: HttpServerService, url: String, title: String?) {
            val intent = Intent("com.videocast.URL_RECEIVED").apply {
                putExtra("video_url", url)
                if (title != null) {
                    putExtra("video_title", title)
                }
            }
            val manager = LocalBroadcastManager.getInstance(service)
            manager.sendBroadcast(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26. This channel id must match the one given
        // to NotificationCompat.Builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("videocast_server", "投屏服务", NotificationManager.IMPORTANCE_LOW)
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        try {
            // From API 29 a foreground service type can be passed, and the connected-device type
            // is given here. Any failure is only logged, so the service keeps running but may not
            // be in the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, createForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(1, createForegroundNotification())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start foreground in onCreate", e)
        }
    }

    private fun createForegroundNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras. FLAG_IMMUTABLE keeps receivers from changing the intent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, "videocast_server")
            .setContentTitle("视频投屏服务运行中")
            .setContentText("HTTP:8970 | DLNA:8971")
            .setSmallIcon(R.drawable.ic_play)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand runs on every startService call, so this check keeps a repeated start
        // from creating a second server.
        if (httpServer == null) {
            try {
                val server = CastHttpServer(assets) { url ->
                    Log.d(TAG, "Web URL received: $url")
                    broadcastUrl(this, url, null)
                }
                server.start()
                // Kept only once it runs, so that a failed start is tried again on the next command.
                httpServer = server
                Log.d(TAG, "HTTP server started on port 8970")

                // httpServer is already set at this point, so if NsdHelper or DLNA setup throws,
                // later start commands do not try them again.
                nsdHelper = NsdHelper(this).apply { registerService() }
                startDlna()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start server", e)
            }
        }
        // START_STICKY has the system recreate the service after it is killed. onStartCommand then
        // runs again with a null intent, which this method never reads.
        return START_STICKY
    }

    private fun startDlna() {
        var ipv4: String? = null
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wm.connectionInfo
            // WifiManager puts the first octet in the lowest byte, so 0x0101A8C0 formats as
            // 192.168.1.1. A value of 0 means there is no address, and the interface scan below
            // runs instead.
            val ipInt = wifiInfo.ipAddress
            if (ipInt != 0) {
                ipv4 = String.format(
                    "%d.%d.%d.%d",
                    ipInt and 0xff,
                    (ipInt shr 8) and 0xff,
                    (ipInt shr 16) and 0xff,
                    (ipInt shr 24) and 0xff
                )
            }
        } catch (e: Exception) {
            // fall back to scanning the network interfaces
        }
        if (ipv4 == null) {
            // Matching is by prefix, so "lo" skips every name that starts with those letters, not
            // only the loopback device.
            val skipInterfaces = listOf("tun", "tap", "docker", "veth", "br-", "virbr", "lo")
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                if (interfaces != null) {
                    while (interfaces.hasMoreElements()) {
                        val ni = interfaces.nextElement()
                        if (ni.isLoopback || !ni.isUp || ni.isVirtual) continue
                        val name = ni.name.lowercase()
                        if (skipInterfaces.any { name.startsWith(it) }) continue
                        // The first pass accepts only names that start with wlan, eth or en, so
                        // "enp0s3" passes and "rmnet0" does not.
                        if (!name.startsWith("wlan") && !name.startsWith("eth") && !name.startsWith("en")) continue
                        val addrs = ni.inetAddresses
                        while (addrs.hasMoreElements()) {
                            val addr = addrs.nextElement()
                            if (addr is Inet4Address && !addr.isLoopbackAddress) {
                                val host = addr.hostAddress
                                if (host != null) {
                                    ipv4 = host
                                    break
                                }
                            }
                        }
                        if (ipv4 != null) break
                    }
                    // The second pass drops the name check but keeps the other filters. It takes
                    // the first non-loopback IPv4 address on any remaining interface.
                    if (ipv4 == null) {
                        val interfaces2 = NetworkInterface.getNetworkInterfaces()
                        if (interfaces2 != null) {
                            while (interfaces2.hasMoreElements()) {
                                val ni = interfaces2.nextElement()
                                if (ni.isLoopback || !ni.isUp || ni.isVirtual) continue
                                val name = ni.name.lowercase()
                                if (skipInterfaces.any { name.startsWith(it) }) continue
                                val addrs = ni.inetAddresses
                                while (addrs.hasMoreElements()) {
                                    val addr = addrs.nextElement()
                                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                                        val host = addr.hostAddress
                                        if (host != null) {
                                            ipv4 = host
                                            break
                                        }
                                    }
                                }
                                if (ipv4 != null) break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }
        val ip = ipv4 ?: "0.0.0.0"

        if (ip == "0.0.0.0") {
            Log.w(TAG, "No valid IP, skipping DLNA")
            return
        }

        // The DLNA callback passes its title through, while the HTTP callback always sends null.
        dlnaHelper = DlnaHelper(this) { url, title ->
            Log.d(TAG, "DLNA URL: $url title=$title")
            broadcastUrl(this, url, title)
        }
        dlnaHelper?.start(ip)
        Log.d(TAG, "DLNA started with IP: $ip")
    }

    /**
     * Returns null, so clients cannot bind to this service; it can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        dlnaHelper?.stop()
        // NSD is unregistered here through the helper's own manager and listener. Setting the
        // listener to null afterwards makes a second run of this code skip the unregister call.
        nsdHelper?.let { helper ->
            val listener = helper.registrationListener
            if (listener != null) {
                try {
                    helper.nsdManager.unregisterService(listener)
                } catch (e: Exception) {
                    Log.e("NsdHelper", "Failed to unregister service", e)
                }
            }
            helper.registrationListener = null
        }
        // A failure while stopping the server is only logged, so the field is still cleared and
        // super.onDestroy still runs.
        try {
            httpServer?.stop()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping server", e)
        }
        httpServer = null
        super.onDestroy()
    }
}
