/*
 * Robolectric tests drive the mpv-backed player against a local HTTP server that serves a
 * 4096-byte clip, an HTML page linking to it, and a two-entry HLS playlist. Each test starts
 * either the player activity through an intent or a manager bound to a bare view. It then does the
 * render thread's part itself: it creates and initialises mpv and runs the view's ready task.
 * Assertions read mpv properties, the manager's state, the history store and the on-screen status
 * text. The sponsor shadow's paid flag is static and shared between tests, so both setup and
 * teardown clear it.
 */
package com.sollenex

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.sollenex.testing.ShadowAppSecurity
import com.sollenex.testing.ShadowSponsorUnlock
import com.sun.net.httpserver.HttpServer
import `is`.xyz.mpv.MPVLib as Mpv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppSecurity::class, ShadowSponsorUnlock::class], instrumentedPackages = ["com.sollenex"])
class MpvTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The bytes cycle through 0..250, so the copy read back through the proxy must match position
     * by position and not just in length.
     */
    private val media = ByteArray(4096) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * These fields let teardown close whichever of the activity or the standalone manager a test
     * created; null means the test made none.
     */
    private var activity: ActivityController<MpvPlayerActivity>? = null
    private var manager: MpvPlayerManager? = null

    @Before
    fun startServer() {
        // The flag is cleared before serving because it is static and outlives any test that set
        // it.
        ShadowSponsorUnlock.paid = false
        // Port 0 lets the OS pick a free port; base is built from the bound port once the server
        // has started.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        serve("/media/clip.mp4", "video/mp4", media)
        serve("/page.html", "text/html", "<html><body><video src=\"/media/clip.mp4\"></video></body></html>".toByteArray())
        serve("/live/index.m3u8", "application/vnd.apple.mpegurl",
            "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4.0,\nseg1.ts".toByteArray())
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopAll() {
        // Teardown runs the activity through pause, stop and destroy first, then releases the
        // manager, mpv and the server.
        activity?.pause()?.stop()?.destroy()
        manager?.release()
        // Every test creates mpv in surfaceReady, so it is destroyed here whatever the test did.
        Mpv.destroy()
        server.stop(0)
        ShadowSponsorUnlock.paid = false
    }

    private fun serve(path: String, type: String, body: ByteArray) {
        // Each path gets its own context that answers 200 with the fixed body and type, so a query
        // string such as ?next still reaches the same handler.
        server.createContext(path) { ex ->
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    /** The render thread's part (there is no GPU here): create mpv, then report the surface ready. */
    private fun surfaceReady(view: MPVView, width: Int = 0, height: Int = 0) {
        Mpv.create()
        Mpv.init(context)
        // The default width of 0 skips the size properties, leaving mpv with no video dimensions.
        if (width > 0) {
            // What the decoder would report for the source.
            Mpv.setPropertyInt("video-params/w", width)
            Mpv.setPropertyInt("video-params/h", height)
        }
        // The view's ready task runs synchronously here on the test thread.
        BackgroundTask(BaseMPVView.RenderThread.MPV_READY_TASK, view).run()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The loop polls every 10 ms for up to 10 s and drains the main looper each round, so
        // callbacks posted from mpv events reach the activity; the assert fails the test on
        // timeout.
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun startPlayer(url: String): MpvPlayerActivity {
        val intent = Intent(context, MpvPlayerActivity::class.java)
            .putExtra("play_url", url).putExtra("play_title", "clip").putExtra("play_position", 0L)
        // setup() runs create, start, resume and visible, so the activity is in the foreground
        // before mpv exists.
        val controller = Robolectric.buildActivity(MpvPlayerActivity::class.java, intent).setup()
        activity = controller
        return controller.get()
    }

    /**
     * The order matches the activity path: initialize, then the surface-ready step with the given
     * source size, then loadFile, so the size is set before the file loads.
     */
    private fun playWithManager(url: String, width: Int, height: Int): MpvPlayerManager {
        val view = MPVView(context)
        val player = MpvPlayerManager(context, view)
        manager = player
        player.initialize()
        surfaceReady(view, width, height)
        player.loadFile(0L, url, null)
        waitFor("playback") { player.playbackStarted }
        return player
    }

    @Test
    fun playsUrlAndSavesHistory() {
        val url = "$base/media/clip.mp4"
        val player = startPlayer(url)
        // The container's first child is the mpv view; the default size here leaves video-params
        // unset.
        surfaceReady(player.mpvContainer.getChildAt(0) as MPVView)

        // Buffering shows until mpv reports that playback restarted.
        waitFor("playback") { player.playerManager.playbackStarted && player.playbackStateText.visibility == View.GONE }
        assertEquals(url, Mpv.getPropertyString("path"))

        // With the duration still unknown, forward skips 10 s.
        player.findViewById<View>(R.id.mpv_next).performClick()
        // Starting from 0, one 10 000 ms skip gives 10000.
        assertEquals(10000L, player.playerManager.currentPosition)

        // A new cast saves the old URL's position first.
        Mpv.setPropertyDouble("duration", 30.0)
        player.playerManager.seekTo(10000L)
        val next = "$url?next"
        activity!!.newIntent(Intent(context, MpvPlayerActivity::class.java).putExtra("play_url", next))
        // newIntent with a different URL stores the current 10 000 ms under the old URL before the
        // path switches to next.
        assertEquals(10000L, HistoryManager(context).getPosition(url))
        assertEquals(next, Mpv.getPropertyString("path"))

        activity!!.pause().stop().destroy()
        activity = null
        // Destroying the activity records the URL now playing, so entry 0 holds the second cast's
        // URL.
        val entries = HistoryManager(context).loadEntries()
        assertEquals(next, entries[0].url)
    }

    @Test
    fun proxyRedirectsPageRewritesPlaylistAndPassesMedia() {
        val view = MPVView(context)
        val player = MpvPlayerManager(context, view)
        manager = player
        player.initialize()
        // The proxy is available once initialize has run; toProxyUrl maps an upstream URL to its
        // local proxy form.
        val proxy = player.httpsProxy

        // An HTML page with a video link answers with a redirect to the proxied link.
        val page = URL(proxy.toProxyUrl("$base/page.html")).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        assertEquals(proxy.toProxyUrl("$base/media/clip.mp4"), page.getHeaderField("Location"))

        // A playlist comes back with every URI routed through the proxy.
        val playlist = URL(proxy.toProxyUrl("$base/live/index.m3u8")).readText()
        // Each URI, including the quoted one inside EXT-X-MAP, is resolved against the playlist
        // URL (init.mp4 becomes $base/live/init.mp4) and proxied, and the body ends with a
        // newline.
        assertEquals(
            "#EXTM3U\n#EXT-X-MAP:URI=\"${proxy.toProxyUrl("$base/live/init.mp4")}\"\n#EXTINF:4.0,\n" +
                proxy.toProxyUrl("$base/live/seg1.ts") + "\n",
            playlist
        )

        // A media file passes through unchanged.
        val file = URL(proxy.toProxyUrl("$base/media/clip.mp4")).openConnection() as HttpURLConnection
        assertEquals("video/mp4", file.contentType)
        assertTrue(media.contentEquals(file.inputStream.readBytes()))

        // A player that drops a stream mid-copy leaves no upstream connection open.
        val upstream = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val released = CountDownLatch(1)
        thread {
            upstream.accept().use { s ->
                val request = s.getInputStream().bufferedReader()
                // The loop reads header lines until the blank line that ends the request.
                while (request.readLine()?.isNotEmpty() == true) {}
                val out = s.getOutputStream()
                // The response declares a 1 000 000 000-byte body and then writes zeros until a
                // write fails; that failure counts the latch down.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 1000000000\r\n\r\n".toByteArray())
                try { while (true) out.write(ByteArray(65536)) } catch (e: IOException) { released.countDown() }
            }
        }
        // The client reads 1000 bytes and closes the stream; the upstream writes must then fail
        // within 10 s for the await to succeed.
        URL(proxy.toProxyUrl("http://127.0.0.1:${upstream.localPort}/big.mp4")).openStream().use { it.read(ByteArray(1000)) }
        assertTrue(released.await(10, TimeUnit.SECONDS))
        upstream.close()
    }

    @Test
    fun freeTierCapsResolutionAndSkipsShaders() {
        // commit() writes synchronously, so the shader choice is already stored when the manager
        // loads the file.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putBoolean("shader_enabled", true).putString("shader_name", "FSRCNNX_x2_8.glsl").commit()

        playWithManager("$base/media/clip.mp4", 3840, 2160)
        // Unpaid, a 3840x2160 source is scaled into a 1920x1080 box that keeps its aspect, and the
        // shader list stays empty despite the saved choice.
        assertEquals("scale=w=1920:h=1080:force_original_aspect_ratio=decrease", Mpv.getPropertyString("vf"))
        assertEquals("", Mpv.getPropertyString("glsl-shaders"))
        // The manager is released before the next one reuses mpv.
        manager!!.release()

        // A portrait source is capped on its longer side too.
        playWithManager("$base/media/clip.mp4", 2160, 3840)
        // Width and height swap for portrait, so 2160x3840 is scaled into 1080x1920.
        assertEquals("scale=w=1080:h=1920:force_original_aspect_ratio=decrease", Mpv.getPropertyString("vf"))
        manager!!.release()

        // With a sponsor code the chosen profile is applied and the source is left at full size.
        ShadowSponsorUnlock.paid = true
        playWithManager("$base/media/clip.mp4", 3840, 2160)
        // Paid, there is no vf filter, and glsl-shaders points at the chosen file under
        // filesDir/shaders.
        assertTrue(Mpv.getPropertyString("vf").isNullOrEmpty())
        assertEquals(context.filesDir.resolve("shaders/FSRCNNX_x2_8.glsl").absolutePath, Mpv.getPropertyString("glsl-shaders"))
    }

    @Test
    fun watchdogReportsErrorWhenNoFileLoads() {
        // Binding a socket and then closing it yields a loopback port that nothing listens on.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val player = startPlayer("http://127.0.0.1:$closedPort/missing.mp4")
        surfaceReady(player.mpvContainer.getChildAt(0) as MPVView)
        // endFileReason becomes non-null once mpv ends the failed load, and at that point the
        // status still shows the buffering text.
        waitFor("end of file") { player.playerManager.endFileReason != null }
        assertEquals("缓冲中...", player.playbackStateText.text.toString())

        // Advancing the main looper's clock by 18 s replaces the buffering text with the error
        // text and leaves it visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18))
        assertEquals("播放出错: error", player.playbackStateText.text.toString())
        assertEquals(View.VISIBLE, player.playbackStateText.visibility)
    }
}
