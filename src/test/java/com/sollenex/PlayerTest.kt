/*
 * Robolectric tests run the built-in Media3 player against a loopback server that returns a
 * generated 90-second WAV at /clip.wav and a 404 for every other path. They cover resuming from a
 * position, seeking by remote key, saving history when a new URL is cast, tap and button control
 * of the player view, the lock overlay, repeated loads with speed boost, and the error text. The
 * launch helper only creates the activity, so each test moves it further through its lifecycle
 * itself. runUntil advances the main looper's clock in 10 ms steps while it waits, which is how
 * timed work inside the player progresses.
 */
package com.sollenex

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.robolectric.RuntimeEnvironment
import com.sollenex.testing.ShadowAppSecurity
import com.sollenex.testing.ShadowSponsorUnlock
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The built-in player on a small WAV file served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppSecurity::class, ShadowSponsorUnlock::class], instrumentedPackages = ["com.sollenex"])
class PlayerTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    /** 90 s of 8 kHz mono 8-bit silence. */
    private fun wav(): ByteArray {
        // 8000 samples per second times 90 s at 1 byte each gives 720 000 data bytes.
        val data = 8000 * 90
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // This builds the 44-byte WAV header: RIFF size 36+data, then a 16-byte PCM fmt chunk with
        // format 1, 1 channel, 8000 Hz, byte rate 8000, block align 1 and 8 bits, then the data
        // chunk size.
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(data)
        // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
        return ByteArrayOutputStream().apply { write(b.array()); write(ByteArray(data) { 0x80.toByte() }) }.toByteArray()
    }

    @Before
    fun startServer() {
        // The static flag is reset so a paid state left by an earlier test does not leak into this
        // one.
        ShadowSponsorUnlock.paid = false
        val clip = wav()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // One root context takes every path; only an exact /clip.wav match is served, and anything
        // else gets a 404 with no body (length -1).
        server.createContext("/") { ex ->
            if (ex.requestURI.path == "/clip.wav") {
                ex.responseHeaders.add("Content-Type", "audio/wav")
                ex.sendResponseHeaders(200, clip.size.toLong())
                ex.responseBody.use { it.write(clip) }
            } else {
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    private fun launch(url: String, position: Long): ActivityController<PlayerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
            .putExtra("play_url", url).putExtra("play_title", "clip").putExtra("play_position", position)
        // Only create() runs here, so a test can act on the player before start.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).create()
    }

    private fun runUntil(what: String, cond: () -> Boolean) {
        // Each round advances the looper's fake clock by 10 ms, so time-based player work moves
        // forward; a 15 s real-time limit ends the wait.
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    @Test
    fun playsUrlResumesSeeksByRemoteAndSavesHistory() {
        val app = RuntimeEnvironment.getApplication()
        // The UI mode is set before launch, so the activity is already in television mode when it
        // is created.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val url = "$base/clip.wav"
        val controller = launch(url, 45000L)
        val player = controller.get().playerManager.player!!
        // Paused, the position stays where the resume seek puts it (0 without one).
        player.pause()
        controller.start().resume().visible()
        runUntil("ready at the resume position") {
            // The position reaches 45000 only once the resume seek has applied, and 90 s of audio
            // gives a duration of 90000.
            player.playbackState == Player.STATE_READY && player.currentPosition == 45000L
        }
        assertEquals(90000L, player.duration)

        // Playing with the controller hidden, each remote right press (down and up) seeks 10 s.
        // The audio renderer is off, so the position follows the test's clock.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
        player.play()
        controller.get().findViewById<PlayerView>(R.id.playerView).hideController()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // This baseline is taken after one second of playback on the test clock.
        val before = player.currentPosition
        repeat(2) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                controller.get().dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_RIGHT))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
        }
        val seeked = player.currentPosition
        // Two presses add 20 000 ms; the range up to 30 000 covers the clock time spent idling
        // between key events.
        assertTrue("$before -> $seeked", seeked - before in 20000L until 30000L)

        // A new cast saves the old URL's position first.
        val next = "$url?next"
        controller.newIntent(Intent(app, PlayerActivity::class.java).putExtra("play_url", next))
        val history = HistoryManager(app)
        // The check uses >= because playback keeps advancing after seeked was read.
        assertTrue(history.getPosition(url) >= seeked)
        // The old URL's duration is saved along with its position.
        assertEquals(90000L, history.loadDurations()[url])
        runUntil("the next URL ready") { player.playbackState == Player.STATE_READY && player.duration == 90000L }
        // Back followed by full teardown records the next URL's duration as well.
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        assertEquals(90000L, history.loadDurations()[next])
    }

    private fun tap(root: View) {
        // The tap lands at the horizontal centre, a third of the way down, with down and up 50 ms
        // apart and then 500 ms of looper time to handle it.
        val t = SystemClock.uptimeMillis()
        val x = root.width / 2f
        val y = root.height / 3f
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun tapAspectButtonAndLockDriveTheControls() {
        val controller = launch("$base/clip.wav", 0L).start().resume().visible()
        val activity = controller.get()
        val playerView = activity.findViewById<PlayerView>(R.id.playerView)
        val root = activity.findViewById<View>(R.id.player_root)
        val shown = playerView.isControllerFullyVisible
        tap(root)
        // Each tap toggles the controller relative to the state it started in.
        assertEquals(!shown, playerView.isControllerFullyVisible)
        tap(root)
        assertEquals(shown, playerView.isControllerFullyVisible)
        val aspect = playerView.findViewById<TextView>(R.id.nextButton)
        // The label is read after each of five clicks and must follow this fixed cycle.
        val labels = (1..5).map { aspect.performClick(); aspect.text.toString() }
        assertEquals(listOf("填充", "16:9", "4:3", "裁剪", "适应"), labels)

        val lock = activity.findViewById<TextView>(R.id.btn_lock)
        // Locking hides the controller and shows the intercepting overlay.
        lock.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isLocked)
        assertFalse(playerView.isControllerFullyVisible)
        assertEquals(View.VISIBLE, activity.touchInterceptor.visibility)
        // After 4 s the lock button hides, and a click on the overlay brings it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.GONE, lock.visibility)
        activity.touchInterceptor.performClick()
        assertEquals(View.VISIBLE, lock.visibility)

        // Unlocking removes the overlay and shows the controller again.
        lock.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.isLocked)
        assertEquals(View.GONE, activity.touchInterceptor.visibility)
        assertTrue(playerView.isControllerFullyVisible)
        controller.pause().stop().destroy()
    }

    @Test
    fun speedBoostPlaysAgainAfterReset() {
        // Speed boost is a sponsor feature, so the paid flag is set before the manager reads the
        // preference.
        ShadowSponsorUnlock.paid = true
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("settings", 0).edit().putBoolean("speed_boost", true).commit()
        // The manager runs on a bare PlayerView with no activity.
        val manager = PlayerManager(app, PlayerView(app))
        manager.initialize()
        // Two load-and-reset rounds run, and the load after reset must also reach READY with no
        // player error.
        repeat(2) {
            manager.loadFile(0L, "$base/clip.wav", "clip")
            runUntil("ready or an error") {
                manager.player!!.playbackState == Player.STATE_READY || manager.player!!.playerError != null
            }
            assertNull(manager.player!!.playerError)
            manager.reset()
        }
        manager.release()
    }

    @Test
    fun playbackErrorShowsItsMessage() {
        // missing.mp4 gets a 404 from the server, and the status text must then show the error
        // prefix.
        val controller = launch("$base/missing.mp4", 0L).start().resume().visible()
        val state = controller.get().playbackStateText
        runUntil("the error text") { state.visibility == View.VISIBLE && state.text.startsWith("播放出错") }
        controller.pause().stop().destroy()
    }
}
