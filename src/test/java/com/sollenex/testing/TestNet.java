package com.sollenex.testing;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sollenex.HttpServerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/** Test-only helpers: loopback Wi-Fi, and the server service that the app starts. */
public final class TestNet {
    private TestNet() {}

    /** The Wi-Fi address the app reads becomes 127.0.0.1, so nothing is served or announced beyond this machine. */
    public static void useLoopbackWifi() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wm).setConnectionInfo(info);
    }

    /** Runs the service start that the app asked for (Robolectric only records it); stop it with destroy(). */
    public static ServiceController<HttpServerService> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("no service start was requested");
        }
        return Robolectric.buildService(HttpServerService.class, intent).create().startCommand(0, 1);
    }
}
