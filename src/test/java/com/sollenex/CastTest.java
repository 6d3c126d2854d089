/*
 * Starts MainActivity with the needed permissions granted and the update check off, then starts
 * the HttpServerService it requested. From there it tests how a video URL reaches PlayerActivity:
 * a JSON POST to the cast server on port 8970, a text share intent, and direct broadcasts from the
 * service. Each test reads the launch intents Robolectric recorded to check the play URL, the
 * now-playing text and the resume position taken from HistoryManager. It also covers repeats: a
 * share is not replayed after recreate, and the same URL within three seconds is ignored.
 */
package com.sollenex;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sollenex.testing.ShadowAppSecurity;
import com.sollenex.testing.TestNet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receive path: CastHttpServer and shares through HttpServerService to MainActivity and the players. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppSecurity.class}, instrumentedPackages = {"com.sollenex"})
public class CastTest {
    // Only compared as a string; nothing here fetches this address.
    private static final String VIDEO = "http://127.0.0.1:9/movie.mp4";

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ServiceController<HttpServerService> service;

    @Before
    public void setUp() throws Exception {
        TestNet.useLoopbackWifi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE");
        // Turning the update check off keeps its dialog and network request from interfering with
        // the started activities.
        app.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
    }

    private void startApp(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Advancing the main looper 200 ms lets MainActivity's posted startup work, including its
        // service start request, run before the requested service is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        service = TestNet.startRequestedService();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the activity it reports to.
        if (service != null) service.destroy();
        if (main != null) main.pause().stop().destroy();
    }

    private static String[] http(String method, String path, String body) throws Exception {
        // The cast server listens on the fixed port 8970.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8970" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // are read from the error stream.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        // Returns {status code as text, body decoded as UTF-8}.
        return new String[] {String.valueOf(code), buf.toString("UTF-8")};
    }

    private Intent nextPlayer() {
        // Idling first delivers pending broadcasts. The application-wide queue then yields the
        // next started activity, or null when none was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void webCastOpensPlayerWithResumePosition() throws Exception {
        // The entry has a duration, so its 5000 ms position is kept and sent to the player as
        // play_position.
        new HistoryManager(app).addEntry(VIDEO, "Movie", 5000L, 60000L);
        startApp(new Intent(app, MainActivity.class));

        String[] page = http("GET", "/", null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("/cast"));

        String[] answer = http("POST", "/cast", "{\"url\": \"" + VIDEO + "\"}");
        assertEquals("200", answer[0]);
        assertTrue(answer[1].contains("\"status\":\"ok\""));

        Intent player = nextPlayer();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(VIDEO, player.getStringExtra("play_url"));
        // The default -1 tells a missing extra apart from a real position of 0.
        assertEquals(5000L, player.getLongExtra("play_position", -1));
        assertEquals("正在播放: " + VIDEO,
                ((TextView) main.get().findViewById(R.id.nowPlayingTitle)).getText().toString());
    }

    @Test
    public void castWithoutUrlIsRejectedAndUnknownPathsAreNotFound() throws Exception {
        startApp(new Intent(app, MainActivity.class));
        String[] answer = http("POST", "/cast", "{}");
        assertEquals("400", answer[0]);
        // A cast without a url field gets 400 and an error message rather than starting anything.
        assertTrue(answer[1].contains("No URL provided"));
        assertEquals("404", http("GET", "/nothing", null)[0]);
        // /api/info reports the port the server listens on.
        assertTrue(http("GET", "/api/info", null)[1].contains("8970"));
        assertNull(nextPlayer());
    }

    @Test
    public void shareOpensPlayerOnceAcrossRecreate() {
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, VIDEO);
        startApp(share);
        Intent player = nextPlayer();
        assertNotNull(player);
        assertEquals(VIDEO, player.getStringExtra("play_url"));

        // Recreate runs onCreate again with the same share intent; the null below shows the share
        // is not played twice.
        main.recreate();
        assertNull(nextPlayer());
        assertEquals("正在播放: " + VIDEO, ((TextView) main.get().findViewById(R.id.nowPlayingTitle)).getText().toString());
        // The play button replays the URL that is already shown as now playing.
        main.get().findViewById(R.id.playButton).performClick();
        assertEquals(VIDEO, nextPlayer().getStringExtra("play_url"));
    }

    @Test
    public void sameUrlWithinThreeSecondsIsDropped() {
        startApp(new Intent(app, MainActivity.class));
        // broadcastUrl is a Kotlin companion function, reached from Java through Companion.
        HttpServerService.Companion.broadcastUrl(service.get(), VIDEO, "Movie");
        assertNotNull(nextPlayer());
        HttpServerService.Companion.broadcastUrl(service.get(), VIDEO, "Movie");
        assertNull(nextPlayer());
        // Moving the looper clock forward three seconds ends the repeat window, so the third
        // identical broadcast starts the player again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        HttpServerService.Companion.broadcastUrl(service.get(), VIDEO, "Movie");
        assertNotNull(nextPlayer());
    }

    @Test
    public void thirdPartyModeWithoutSponsorShowsToastOnly() {
        // Third-party play mode with no sponsor code stored starts nothing and shows a toast
        // mentioning sponsorship.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("play_mode", "third_party").commit();
        startApp(new Intent(app, MainActivity.class));
        HttpServerService.Companion.broadcastUrl(service.get(), VIDEO, null);
        assertNull(nextPlayer());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("赞助"));
    }
}
