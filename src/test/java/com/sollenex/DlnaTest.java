package com.sollenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sollenex.testing.ShadowAppSecurity;
import com.sollenex.testing.TestNet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppSecurity.class}, instrumentedPackages = {"com.sollenex"})
public class DlnaTest {
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String VIDEO = "http://127.0.0.1:9/movie.mp4";
    // One {url, title} pair per SetAVTransportURI the helper accepted; the title is null when the
    // metadata has none.
    private final List<String[]> received = new ArrayList<>();
    private DlnaHelper helper;
    private ServiceController<HttpServerService> service;

    @After
    public void stopServers() {
        if (helper != null) {
            helper.stop();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private void startHelper() {
        // The callback is a Kotlin function returning Unit, so the Java lambda must return
        // Unit.INSTANCE.
        helper = new DlnaHelper(RuntimeEnvironment.getApplication(), (url, title) -> {
            received.add(new String[]{url, title});
            return Unit.INSTANCE;
        });
        // Bound to loopback so the sockets below reach it on 127.0.0.1.
        helper.start("127.0.0.1");
    }

    // '&' is replaced first so that the '&' inside the '&lt;' and '&gt;' just added is not escaped
    // again; for example "a<b&c" becomes "a&lt;b&amp;c".
    private static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Posts AVTransport actions (name, arguments, name, ...) on one kept-alive connection; answers all the replies
    private static String soap(String... calls) throws Exception {
        // Every request is written before any reply is read. shutdownOutput tells the server input
        // has ended, and read returns all replies joined together once the server closes its side.
        try (Socket socket = new Socket("127.0.0.1", UpnpServer.PORT)) {
            OutputStream out = socket.getOutputStream();
            for (int i = 0; i < calls.length; i += 2) {
                // calls[i] is the action name and calls[i + 1] its argument XML, placed after
                // InstanceID 0 inside the action element.
                byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + calls[i] + " xmlns:u=\""
                        + AVT + "\"><InstanceID>0</InstanceID>" + calls[i + 1] + "</u:" + calls[i] + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
                // Content-Length is the UTF-8 byte count of the body, so non-ASCII arguments still
                // frame correctly.
                out.write(("POST /AVTransport/control HTTP/1.1\r\nSOAPACTION: \"" + AVT + "#" + calls[i] + "\"\r\nContent-Length: " + body.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(body);
            }
            socket.shutdownOutput();
            return read(socket.getInputStream());
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        in.close();
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static String setUriArgs(String metaData) {
        // CurrentURIMetaData holds DIDL-Lite XML as escaped text, so it is escaped once more here.
        // A title written as "&amp;" in the DIDL is sent as "&amp;amp;", and the server must undo
        // both layers to get "&".
        return "<CurrentURI>" + xmlEscape(VIDEO) + "</CurrentURI><CurrentURIMetaData>" + xmlEscape(metaData) + "</CurrentURIMetaData>";
    }

    private static String setUri(String metaData) throws Exception {
        // The reply starts with "HTTP/1.1 " (9 characters), so characters 9 to 11 are the
        // three-digit status code, for example "200".
        return soap("SetAVTransportURI", setUriArgs(metaData)).substring(9, 12);
    }

    private static String didl(String titleElement) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + titleElement + "<upnp:class xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">object.item.videoItem</upnp:class></item></DIDL-Lite>";
    }

    @Test
    public void castThroughSetAVTransportURIOpensPlayer() throws Exception {
        TestNet.useLoopbackWifi();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        service = TestNet.startRequestedService();
        ShadowActivity shadowActivity = shadowOf(activity.get());
        // getNextStartedActivity removes each intent it returns, so the empty loop body simply
        // drains the queue.
        while (shadowActivity.getNextStartedActivity() != null) {
            // drop what the start opened (the permission request)
        }

        assertEquals("200", setUri(didl("<dc:title>Tom &amp; Jerry</dc:title>")));
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowActivity.getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(VIDEO, next.getStringExtra("play_url"));
        // The title shown in MainActivity is decoded back to a plain "&".
        assertEquals("正在播放: Tom & Jerry", ((TextView) activity.get().findViewById(R.id.nowPlayingTitle)).getText().toString());
        activity.pause().stop().destroy();
    }

    @Test
    public void titleComesFromDidlAndIsAbsentWithoutOne() throws Exception {
        startHelper();
        // The title element carries an attribute, named entities, and decimal and hex character
        // references; the expected title shows all of them are decoded.
        assertEquals("200", setUri(didl("<dc:title id=\"t\">Tom &amp; Jerry &lt;1&gt; &#25237;&#x5c4f;</dc:title>")));
        // Empty metadata is still accepted; the URL is delivered with a null title.
        assertEquals("200", setUri(""));
        assertEquals(2, received.size());
        assertEquals(VIDEO, received.get(0)[0]);
        assertEquals("Tom & Jerry <1> 投屏", received.get(0)[1]);
        assertNull(received.get(1)[1]);
    }

    @Test
    public void transportActionsAnswerAndUnknownActionGetsFaultThenConnectionGoesOn() throws Exception {
        startHelper();
        // Play and GetTransportInfo use separate connections, so the PLAYING state is kept by the
        // helper between connections.
        assertTrue(soap("Play", "<Speed>1</Speed>").startsWith("HTTP/1.1 200 OK"));
        String info = soap("GetTransportInfo", "");
        assertTrue(info, info.startsWith("HTTP/1.1 200 OK") && info.contains("<u:GetTransportInfoResponse xmlns:u=\"" + AVT + "\"><CurrentTransportState>PLAYING</CurrentTransportState>"));

        // An unknown action gets the fault, and the same connection still takes the next action.
        String replies = soap("Rewind", "", "SetAVTransportURI", setUriArgs(""));
        // The unknown action gets HTTP 500 carrying UPnP error 401, and a 200 for the following
        // action on the same socket follows in the same stream.
        assertTrue(replies, replies.startsWith("HTTP/1.1 500 ") && replies.contains("<errorCode>401</errorCode><errorDescription>Invalid Action</errorDescription>")
                && replies.contains("HTTP/1.1 200 OK"));
        // Despite the earlier fault, the SetAVTransportURI sent after it reached the callback.
        assertEquals(VIDEO, received.get(0)[0]);
    }

    @Test
    public void mSearchIsAnsweredWithTheDescriptionThatLoads() throws Exception {
        startHelper();
        String reply = null;
        // Bound to an ephemeral loopback port so the renderer's unicast reply comes back to this
        // socket.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(500);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                    + "urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            // Up to 10 attempts of 500 ms each, about five seconds in all, sent straight to port
            // 1900 on loopback rather than to the multicast group.
            for (int i = 0; i < 10 && reply == null; i++) {
                socket.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), 1900));
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                try {
                    socket.receive(packet);
                    reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                } catch (SocketTimeoutException e) {
                    // the SSDP thread may still be binding
                }
            }
        }
        assertNotNull(reply);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK") && reply.contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"));
        // The LOCATION header gives the description URL, which must load over HTTP on port 8971.
        Matcher location = Pattern.compile("LOCATION: (\\S+)").matcher(reply);
        assertTrue(location.find());
        assertEquals("http://127.0.0.1:8971/description.xml", location.group(1));

        String description = read(new URL(location.group(1)).openStream());
        assertTrue(description, description.contains("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"));
        // The non-greedy group ends each match at the first closing tag, so each SCPDURL is read
        // separately.
        Matcher scpd = Pattern.compile("<SCPDURL>(.*?)</SCPDURL>").matcher(description);
        int services = 0;
        while (scpd.find()) {
            String service = read(new URL("http://127.0.0.1:8971" + scpd.group(1)).openStream());
            assertTrue(service, service.contains("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"));
            services++;
        }
        // The description lists three services, and each one's SCPD document loads.
        assertEquals(3, services);
    }
}
