/*
 * Drives an mpv player behind a common player interface: it sets up the player, loads media,
 * follows mpv events and reports size, play and state changes to listeners. initialize must run
 * first: it starts a loopback HTTPS proxy, copies shader assets, hands options to the view and
 * installs the ready and event callbacks. loadFile holds a URL until mpv reports ready, then
 * doPlay resets the per-file flags, arms a watchdog, sets shader and scaling properties and sends
 * loadfile. The event listener then sets fileLoaded and later playbackStarted, which doPlay clears
 * again for the next file. release undoes initialize: it stops the proxy, gives up audio focus and
 * drops every pending handler task.
 */
package com.sollenex

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Holds the per-file flags that doPlay clears and the event listener sets, so both must run on the
 * main thread where the handler posts its watchdog tasks.
 */
class MpvPlayerManager(
    @JvmField val context: Context,
    val playerView: MPVView
) : BasePlayerManager {

    companion object {
        @JvmStatic
        fun applyAudioSettings() {
            // Goes through the generic command path first; the later checks use the property
            // setters as a second route when this did not take.
            MPVLib.command(arrayOf("set", "mute", "no"))
            MPVLib.command(arrayOf("set", "volume", "100"))
            val muteState = MPVLib.getPropertyString("mute")
            val volumeState = MPVLib.getPropertyString("volume")
            val aidState = MPVLib.getPropertyString("aid")
            Log.d( "MpvPlayerManager", "Audio status: mute=$muteState, volume=$volumeState, aid=$aidState, device=${MPVLib.getPropertyString("audio-device")}, audio-params=${MPVLib.getPropertyString("audio-params")}" )
            // An aid of "no" alone does not prove the file has no audio, so the track list is
            // checked before an audio track is forced.
            if (aidState == "no") {
                val trackList = MPVLib.getPropertyString("track-list") ?: ""
                // This is a plain substring test on the track list text, not a parse. A null list
                // becomes an empty string, so the test fails and aid is left unchanged.
                if ("\"type\":\"audio\"" in trackList) {
                    Log.w("MpvPlayerManager", "aid is 'no' but audio track exists, forcing aid=1")
                    MPVLib.setPropertyString("aid", "1")
                    Log.d("MpvPlayerManager", "After setPropertyString: aid=${MPVLib.getPropertyString("aid")}")
                }
            }

            // muteState was read after the mute command above, so "yes" here means the command was
            // ignored and a boolean write is tried instead.
            if (muteState == "yes") {
                Log.w("MpvPlayerManager", "mute is still 'yes', trying setPropertyBoolean")
                MPVLib.setPropertyBoolean("mute", false)
                Log.d("MpvPlayerManager", "After setPropertyBoolean: mute=${MPVLib.getPropertyString("mute")}")
            }
        }
    }

    /**
     * initialize starts this proxy under a lock on the object, and release stops it under the same
     * lock. A later initialize can then bind a new socket.
     */
    val httpsProxy = MpvHttpsProxy()

    /**
     * Only the latest URL is kept: a second loadFile before mpv is ready overwrites the first, and
     * onMpvReady plays and clears whatever is stored here.
     */
    var pendingUrl: String? = null
    /**
     * In milliseconds. doPlay stores the requested start here, and onPlaybackRestart seeks to it
     * once and then sets it to 0. Zero means start from the beginning with no seek.
     */
    @JvmField var seekPositionMs: Long = 0L
    /**
     * Set by onFileLoaded and cleared by doPlay or when an idle end is confirmed. It also decides
     * whether paused-for-cache before playback is only logged.
     */
    @JvmField var fileLoaded = false
    /**
     * Becomes true only on mpv's playback restart. Until then buffering and idle events are mostly
     * only logged and do not reach stateCallback.
     */
    @JvmField var playbackStarted = false
    /**
     * Makes applyAudioSettings run at most once per file from onPlaybackRestart; doPlay and
     * onFileLoaded clear it again.
     */
    @JvmField var audioConfigured = false
    /**
     * doPlay sets this to true just before the loadfile command, so the idle-active handler can
     * tell idle after a sent load from idle before any load.
     */
    @JvmField var loadFileSent = false
    @JvmField var endFileReceived = false
    @JvmField var endFileReason: String? = null
    /**
     * Tied to the main looper, so watchdog and status-check runnables run on the UI thread
     * together with the event callbacks.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The same instance is removed and posted again by doPlay (18 s) and onFileLoaded (3 s);
     * onPlaybackRestart removes it.
     */
    val timeoutTask = MpvWatchdogRunnable(this, 0)
    /**
     * Posted 4 s after buffering starts during playback and removed when the next paused-for-cache
     * change arrives.
     */
    val pauseTimeoutTask = MpvWatchdogRunnable(this, 1)
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Kept so release can abandon the same request; audioFocusGranted stops requestAudioFocus from
     * asking again once focus was granted.
     */
    var audioFocusRequest: AudioFocusRequest? = null
    @JvmField var audioFocusGranted = false

    /**
     * Gets true when mpv unpauses and false when it pauses, stops, or an idle end is confirmed.
     */
    var onPlayingChanged: ((Boolean) -> Unit)? = null
    var videoSizeCallback: ((Int, Int) -> Unit)? = null
    @JvmField var infoRequestedCallback: (() -> Unit)? = null
    /**
     * Receives a state code and a nullable text. This class sends codes 2, 3 and 4, always with a
     * null text.
     */
    @JvmField var stateCallback: ((Int, String?) -> Unit)? = null
    /**
     * Set only inside onMpvReady. Before that, loadFile stores the request instead of sending
     * commands.
     */
    var mpvReady = false

    /**
     * aspect goes to mpv's video-aspect property and panscan to panscan; a panscan of 1.0 zooms to
     * fill, and 0.0 leaves the picture unzoomed.
     */
    data class AspectMode(val name: String, val aspect: String, val panscan: Double)

    /**
     * Starts at 0, and the first call of cycleModeLabel moves to index 1.
     */
    var currentAspectIndex = 0
    /**
     * The order here is the order cycleModeLabel steps through. Index 0 is only the start value
     * and is not applied until the cycle wraps back to it.
     */
    val aspectModes = listOf(
        AspectMode("适应", "no", 0.0),
        AspectMode("填充", "no", 1.0),
        AspectMode("16:9", "16:9", 0.0),
        AspectMode("4:3", "4:3", 0.0),
        AspectMode("裁剪", "no", 1.0)
    )

    override fun getOnInfoRequested(): (() -> Unit)? = infoRequestedCallback

    override fun setOnInfoRequested(value: (() -> Unit)?) { infoRequestedCallback = value }

    override fun cycleModeLabel(): String {
            // Each call advances the index modulo the list size, applies that mode's video-aspect and
            // panscan, and returns its label. Starting from 0, successive calls give 1, 2, 3, 4, 0.
            currentAspectIndex = (currentAspectIndex + 1) % aspectModes.size
            val mode = aspectModes[currentAspectIndex]
            MPVLib.setPropertyString("video-aspect", mode.aspect)
            MPVLib.setPropertyDouble("panscan", mode.panscan)
            return mode.name
    }

    override fun setOnPlaybackState(listener: (Int, String?) -> Unit) {
        this.stateCallback = listener
    }

    override fun reset() {
    }

    /**
     * Safe to call before initialize has finished: while mpv is not ready, the URL and start
     * position are kept for onMpvReady to play.
     */
    override fun loadFile(seekTo: Long, url: String, title: String?) {
        Log.d("MpvPlayerManager", "playUrl: url=$url, title=${title ?: ""}, seekTo=${seekTo}ms")
        if (!mpvReady) {
            Log.d("MpvPlayerManager", "mpv not ready yet, saving as pending")
            pendingUrl = url
            seekPositionMs = seekTo
            return
        }
        doPlay(seekTo, url)
    }

    override fun setUseController(useController: Boolean) {
    }

    /**
     * mpv reports seconds as a double; 12.345 s becomes 12345 ms. A missing value or any exception
     * gives 0.
     */
    override fun getCurrentPosition(): Long =
        try { (MPVLib.getPropertyDouble("time-pos") ?: 0.0).let { (it * 1000).toLong() } } catch (e: Exception) { 0L }

    override fun getDuration(): Long =
        try { (MPVLib.getPropertyDouble("duration") ?: 0.0).let { (it * 1000).toLong() } } catch (e: Exception) { 0L }

    /**
     * Returns the view itself, so callers can attach it to a layout.
     */
    override fun getPlayerHandle(): Any = playerView

    override fun setOnVideoSize(listener: (Int, Int) -> Unit) {
        this.videoSizeCallback = listener
    }

    /**
     * Calling it again is tolerated: the proxy starts only when not running, and options are
     * stored only the first time. Callbacks, listener registration and button handlers are set
     * again on each call.
     */
    override fun initialize() {
        Log.d("MpvPlayerManager", "Initializing mpv player")
        // The lock matches the one in release, so starting and stopping the proxy cannot
        // interleave.
        val port = synchronized(httpsProxy) {
            if (!httpsProxy.running.get()) {
                // Port 0 lets the system pick a free port. The socket binds only to the loopback
                // address with a backlog of 8, and the chosen port is read back for proxy URLs.
                httpsProxy.serverSocket = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
                httpsProxy.port = httpsProxy.serverSocket!!.localPort
                httpsProxy.running.set(true)
                val thread = Thread(BackgroundTask(1, httpsProxy), "MpvHttpsProxy")
                thread.start()
            }
            // If the proxy was already running, the port from the earlier start is returned.
            httpsProxy.port
        }
        Log.d("MpvPlayerManager", "HTTPS proxy started on port $port")

        // Copy bundled shaders from assets to internal storage
        val shadersDir = context.filesDir.resolve("shaders")
        // Every initialize copies the files again, so changed assets replace the copies from an
        // earlier run.
        shadersDir.mkdirs()
        val assetManager = context.assets
        try {
            val shaderFiles = assetManager.list("shaders")
            if (shaderFiles != null) {
                Log.d("ShaderManager", "Found ${shaderFiles.size} shader files in assets: ${shaderFiles.joinToString()}")
                // Only .glsl and .hook files are copied; any other asset name is skipped. One
                // failure aborts the remaining copies, and the catch below only logs it.
                shaderFiles.forEach { name ->
                    if (name.endsWith(".glsl") || name.endsWith(".hook")) {
                        val dest = shadersDir.resolve(name)
                        assetManager.open("shaders/$name").use { input ->
                            dest.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        Log.d("ShaderManager", "Copied shader: $name -> ${dest.absolutePath} (exists=${dest.exists()}, size=${dest.length()})")
                    }
                }
            } else {
                Log.w("ShaderManager", "No shaders found in assets")
            }
        } catch (e: Exception) {
            Log.e("ShaderManager", "Failed to init shaders", e)
        }

        // Asked for again in doPlay when it was not granted here.
        requestAudioFocus()
        val playerView2 = playerView
        val options = arrayOf<MPVView.Option>(
            MPVView.Option("vo", "libmpv"),
            MPVView.Option("hwdec", "auto-copy"),
            MPVView.Option("demuxer-lavf-o", "timeout=5000000"),
            MPVView.Option("user-agent", "Mozilla/5.0 (Linux; Android 12; SM-A515F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"),
            MPVView.Option("ao", "audiotrack,opensles"),
            MPVView.Option("audio-set-media-role", "yes"),
            MPVView.Option("audio-client-name", "VideoCast"),
            MPVView.Option("audio-stream-type", "music"),
            MPVView.Option("volume", "100"),
            MPVView.Option("mute", "no"),
            MPVView.Option("idle", "yes"),
            MPVView.Option("keep-open", "yes"),
            MPVView.Option("osc", "no"),
            MPVView.Option("osd-bar", "no"),
            MPVView.Option("osd-level", "0"),
            MPVView.Option("force-seekable", "yes"),
            MPVView.Option("cache-pause", "no"),
            MPVView.Option("log-file", "${context.cacheDir}/mpv_log.txt"),
            MPVView.Option("msg-level", "all=v,ffmpeg=debug"),
            MPVView.Option("http-header-fields", "Referer: https://www.google.com/")
        )
        Log.d("MPVView", "Initializing MPVView with ${options.size} options")
        MPVLib.listeners.add(playerView2.mpvEventListener)
        // initFlag makes only the first initialize hand options to the view; later calls keep the
        // options already stored.
        if (!playerView2.initFlag) {
            playerView2.initFlag = true
            playerView2.pendingOptions = options
        }
        // Runs once mpv reports ready. It disables the on-screen UI, subscribes to the properties
        // the event listener handles, then plays any URL that loadFile stored while mpv was not
        // ready.
        playerView.onMpvReady = {
            Log.d("MpvPlayerManager", "mpv ready, pendingUrl=$pendingUrl")
            mpvReady = true
            try {
                // The same values are also passed as startup options; setting them again here is
                // wrapped so a failure only logs.
                MPVLib.setPropertyString("osc", "no")
                MPVLib.setPropertyString("osd-bar", "no")
                MPVLib.setPropertyInt("osd-level", 0)
                Log.d("MpvPlayerManager", "Disabled mpv OSC and osd-bar")
            } catch (e: Exception) {
                Log.w("MpvPlayerManager", "Failed to disable OSC/osd-bar: ${e.message}")
            }
            MPVLib.observeProperty("pause", 3)
            MPVLib.observeProperty("video-params/w", 4)
            MPVLib.observeProperty("video-params/h", 4)
            MPVLib.observeProperty("idle-active", 3)
            MPVLib.observeProperty("paused-for-cache", 3)
            MPVLib.observeProperty("mute", 3)
            MPVLib.observeProperty("aid", 1)
            MPVLib.observeProperty("end-file-reason", 1)
            val url = pendingUrl
            if (url != null) {
                // Cleared before doPlay so the same pending URL is not played twice.
                pendingUrl = null
                doPlay(seekPositionMs, url)
            }
        }
        // Every branch below changes the shared flags on this manager, which doPlay reset before
        // loadfile.
        playerView.eventListener = object : MPVView.EventListener {
            val player = this@MpvPlayerManager

            // Arms a short 3 s watchdog that replaces the 18 s one from doPlay; onPlaybackRestart
            // cancels it.
            override fun onFileLoaded() {
                Log.d("MpvPlayerManager", "File loaded")
                player.fileLoaded = true
                player.playbackStarted = false
                // Cleared here as well as in doPlay, so a file loaded without doPlay still
                // configures audio again on its first restart.
                player.audioConfigured = false
                // Report video-params as a size hint; onPlaybackRestart confirms actual playback.
                val w = MPVLib.getPropertyInt("video-params/w") ?: 0
                val h = MPVLib.getPropertyInt("video-params/h") ?: 0
                Log.d("MpvPlayerManager", "File loaded: video-params=${w}x${h}, callback=${player.videoSizeCallback != null}")
                if (w > 0 && h > 0) {
                    player.videoSizeCallback?.invoke(w, h)
                }

                // Free tier: cap output resolution to 1080p via mpv vf filter.
                if (!SponsorUnlock.hasValidSponsorKey(player.context) && w > 0 && h > 0) {
                    // Runs only without a valid sponsor key and when the longer side is over 1920;
                    // sizes at or below 1920 leave vf untouched.
                    val maxDim = maxOf(w, h)
                    if (maxDim > 1920) {
                        try {
                            // The longer side becomes 1920 and the other side is scaled with
                            // integer division: 3840x2160 gives 1920x1080, and 2160x3840 gives
                            // 1080x1920.
                            val target = if (w >= h) {
                                Pair(1920, h * 1920 / w)
                            } else {
                                Pair(w * 1920 / h, 1920)
                            }
                            val tw = target.first
                            val th = target.second
                            // Clear any existing scale filter, then append ours
                            MPVLib.command(arrayOf("change-list", "vf", "clr", ""))
                            MPVLib.command(arrayOf(
                                "change-list", "vf", "append",
                                "scale=w=$tw:h=$th:force_original_aspect_ratio=decrease"
                            ))
                            Log.d("MpvPlayerManager", "Free tier output capped to ${tw}x${th} (source ${w}x${h})")
                        } catch (e: Exception) {
                            Log.e("MpvPlayerManager", "Failed to apply resolution cap", e)
                        }
                    }
                }
                val ao = MPVLib.getPropertyString("ao")
                val aid = MPVLib.getPropertyString("aid")
                Log.d("MpvPlayerManager", "File loaded diag: ao=$ao, aid=$aid, audio-params=${MPVLib.getPropertyString("audio-params")}")
                // Both "no" and "auto" are replaced with track 1, so some track is always selected
                // explicitly after load.
                if (aid == "no" || aid == "auto") {
                    Log.d("MpvPlayerManager", "aid=$aid, setting aid=1")
                    MPVLib.setPropertyString("aid", "1")
                }
                // Sent on every file load, after the aid step.
                MPVLib.setPropertyString("audio-device", "audiotrack")
                // Watchdog fallback; PLAYBACK_RESTART cancels it
                handler.removeCallbacks(player.timeoutTask)
                handler.postDelayed(player.timeoutTask, 3000)
            }

            override fun onPropertyChange(property: String, value: Any?) {
                when (property) {
                    "pause" -> {
                        // A null or non-Boolean value counts as unpaused. onPlayingChanged receives
                        // true when mpv resumes and false when it pauses.
                        val pause = value as? Boolean ?: false
                        Log.d("MpvPlayerManager", "pause changed: $pause")
                        player.onPlayingChanged?.invoke(!pause)
                    }
                    "video-params/w", "video-params/h" -> {
                        val w = MPVLib.getPropertyInt("video-params/w") ?: 0
                        val h = MPVLib.getPropertyInt("video-params/h") ?: 0
                        Log.d("MpvPlayerManager", "video-params changed: ${w}x${h}, callback=${player.videoSizeCallback != null}")
                        if (w > 0 && h > 0) {
                            Log.d("MpvPlayerManager", "invoking onVideoSizeChanged($w, $h)")
                            player.videoSizeCallback?.invoke(w, h)
                        }
                    }
                    "idle-active" -> {
                        val idle = value as? Boolean ?: false
                        Log.d("MpvPlayerManager", "idle-active changed: $idle (playbackStarted=${player.playbackStarted}, fileLoaded=${player.fileLoaded})")
                        // The stored value is read again before ending playback. A change event
                        // whose value no longer holds is ignored instead of being reported as an
                        // end.
                        if (idle && player.playbackStarted) {
                            val current = try { MPVLib.getPropertyBoolean("idle-active") ?: false } catch (e: Exception) { false }
                            if (!current) {
                                Log.d("MpvPlayerManager", "idle-active not confirmed (current=false), ignoring")
                                return
                            }
                            Log.d("MpvPlayerManager", "idle-active confirmed: playback ended")
                            player.fileLoaded = false
                            player.playbackStarted = false
                            player.onPlayingChanged?.invoke(false)
                            player.stateCallback?.invoke(4, null)
                        } else if (idle && !player.playbackStarted && !player.fileLoaded && player.loadFileSent && !player.endFileReceived) {
                            Log.d("MpvPlayerManager", "idle-active after loadfile, waiting for mpv timeout...")
                        }
                    }
                    "paused-for-cache" -> {
                        val buffering = value as? Boolean ?: false
                        Log.d("MpvPlayerManager", "paused-for-cache: $buffering (playbackStarted=${player.playbackStarted}, fileLoaded=${player.fileLoaded})")
                        // Before playback starts, buffering changes are only logged and reach
                        // neither stateCallback nor the pause timer.
                        if (!player.playbackStarted) {
                            if (player.fileLoaded && buffering) {
                                Log.d("MpvPlayerManager", "paused-for-cache before playbackStarted, will handle via timeout")
                            }
                        } else {
                            // Any earlier pause timeout is cancelled first, so only the latest
                            // buffering period can trigger it.
                            handler.removeCallbacks(player.pauseTimeoutTask)
                            if (buffering) {
                                player.stateCallback?.invoke(2, null)
                                // Reports state 2 and starts the 4 s pause timer; if buffering
                                // ends first, the else branch below runs instead.
                                handler.postDelayed(player.pauseTimeoutTask, 4000)
                            } else {
                                // When buffering ends, playback is unpaused explicitly and state 3
                                // is reported.
                                MPVLib.setPropertyBoolean("pause", false)
                                player.stateCallback?.invoke(3, null)
                            }
                        }
                    }
                    "aid" -> {
                        // A String value is used as is; any other value goes through toString, so
                        // a null becomes "null" and passes the check below.
                        val aid = value as? String ?: value.toString()
                        Log.d("MpvPlayerManager", "audio track id (string): $aid")
                        // This branch does not set audioConfigured, so every later aid change runs
                        // applyAudioSettings again until onPlaybackRestart sets the flag.
                        if (aid != "no" && aid != "auto" && !player.audioConfigured) {
                            Log.d("MpvPlayerManager", "Audio track selected (aid=$aid), ensuring audio settings")
                            MpvPlayerManager.applyAudioSettings()
                        }
                    }
                    "mute" -> {
                        val mute = MPVLib.getPropertyString("mute")
                        Log.d("MpvPlayerManager", "mute changed: string=$mute")
                    }
                    "volume" -> {
                        val volume = MPVLib.getPropertyString("volume")
                        Log.d("MpvPlayerManager", "volume changed: string=$volume")
                    }
                    "end-file-reason" -> {
                        // Only logged; onEndFile reads the property itself and stores the reason.
                        val reason = value as? String
                        if (reason != null) {
                            Log.d("MpvPlayerManager", "end-file-reason: $reason")
                        }
                    }
                }
            }

            override fun onPlaybackRestart() {
                Log.d("MpvPlayerManager", "PLAYBACK_RESTART — playback truly started (fileLoaded=${player.fileLoaded})")
                // This also runs again on later restarts of the same file; seekPositionMs is
                // already 0 then, so no new resume seek happens.
                player.playbackStarted = true
                // Cancel the watchdog timeout since playback actually started
                handler.removeCallbacks(player.timeoutTask)
                // Resume to saved position if needed
                val resumePos = player.seekPositionMs
                // The saved position is used once and then set to 0: 90500 ms becomes a seek to
                // 90.5 s.
                if (resumePos > 0) {
                    val resumeSec = resumePos / 1000.0
                    Log.d("MpvPlayerManager", "Resuming at ${resumePos}ms (${resumeSec}s)")
                    MPVLib.command(arrayOf("seek", resumeSec.toString(), "absolute"))
                    MPVLib.setPropertyBoolean("pause", false)
                    player.seekPositionMs = 0L
                } else {
                    MPVLib.setPropertyBoolean("pause", false)
                }
                // New check runnables are posted on every restart; only release removes them all.
                player.scheduleStatusChecks()
                if (!player.audioConfigured) {
                    MpvPlayerManager.applyAudioSettings()
                    player.audioConfigured = true
                }
                // Reports state 3 after the seek, unpause and audio setup above.
                player.stateCallback?.invoke(3, null)
            }

            override fun onEndFile() {
                // Read end-file-reason when END_FILE fires
                val reason = try {
                    MPVLib.getPropertyString("end-file-reason") ?: "null"
                } catch (e: Exception) {
                    "unknown"
                }
                player.endFileReason = if (reason == "null" || reason == "unknown") null else reason
                Log.w("MpvPlayerManager", "END_FILE: end-file-reason=$reason (fileLoaded=${player.fileLoaded}, playbackStarted=${player.playbackStarted}, loadFileSent=${player.loadFileSent})")
            }
        }
        // The aspect button and the info button are looked up in the view's parent; if either is
        // missing, no handler is set for it.
        val aspectBtn = playerView.parentView?.findViewById<TextView>(R.id.nextButton)
        aspectBtn?.setOnClickListener(ActionClickListener(this, aspectBtn, 1))
        val infoBtn = playerView.parentView?.findViewById<TextView>(R.id.prevButton)
        infoBtn?.setOnClickListener(ControlClickListener(1, this))
    }

    /**
     * A missing pause value counts as paused, and any exception counts as not playing.
     */
    override fun isPlaying(): Boolean =
        try { !(MPVLib.getPropertyBoolean("pause") ?: true) } catch (e: Exception) { false }

    /**
     * Replaces any listener set earlier, because onPlayingChanged holds only one.
     */
    override fun logPlayingChanges() {
        onPlayingChanged = PlayingStateLogger.INSTANCE
    }

    /**
     * Besides loadFile, onMpvReady calls this with the saved URL. The order matters: the flags are
     * reset and the watchdog armed before loadFileSent is set and the loadfile command goes out.
     */
    fun doPlay(seekTo: Long, url: String) {
        seekPositionMs = seekTo
        fileLoaded = false
        playbackStarted = false
        audioConfigured = false
        // Drops any watchdog left from the previous file before the 18 s one is posted.
        handler.removeCallbacks(timeoutTask)
        // Watchdog timeout; PLAYBACK_RESTART cancels it early,
        // so this only fires if mpv can't start playback.
        handler.postDelayed(timeoutTask, 18000)
        // Cleared here and set again just before loadfile, so the idle handler does not act on the
        // previous file's load.
        loadFileSent = false
        endFileReceived = false
        endFileReason = null
        Log.d("MpvPlayerManager", "doPlay: $url seekTo=${seekTo}ms")
        // Reports state 2 before any mpv command is sent for the new file.
        stateCallback?.invoke(2, null)
        requestAudioFocus()

        // glsl-shaders is cleared on every play, so a shader from the previous file does not carry
        // over when none is chosen now.
        MPVLib.command(arrayOf("change-list", "glsl-shaders", "clr", ""))
        try {
            val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val isSponsor = SponsorUnlock.hasValidSponsorKey(context)
            val shaderEnabled = sp.getBoolean("shader_enabled", false)
            // A saved shader name counts only when the sponsor key is valid and the enabled
            // setting is on; in every other case shaderActive is null.
            val shaderActive = if (isSponsor && shaderEnabled) sp.getString("shader_name", null) else null
            // Shaders are only applied with sponsor unlock.
            if (shaderEnabled && !isSponsor) {
                Log.w("MpvPlayerManager", "Shader disabled: sponsor unlock required")
            }
            // Gets the possibly null name and runs before the matching properties are set below.
            ShaderManager.applyShaders(context, shaderActive)
            // Branches are checked in order, so the two name checks win over the general non-empty
            // branch. An empty name (stored as "") gets its own settings, and null falls through
            // to the last branch.
            when {
                shaderActive != null && shaderActive.contains("FSRCNNX") -> {
                    MPVLib.setPropertyString("deband", "yes")
                    MPVLib.setPropertyString("deband-iterations", "2")
                    MPVLib.setPropertyString("deband-threshold", "15")
                    MPVLib.setPropertyString("deband-range", "12")
                    MPVLib.setPropertyString("deband-grain", "5")
                    MPVLib.setPropertyString("scale", "ewa_lanczossharp")
                    MPVLib.setPropertyString("scale-antiring", "0.7")
                    MPVLib.setPropertyString("cscale", "ewa_lanczossharp")
                    MPVLib.setPropertyString("dscale", "mitchell")
                    MPVLib.setPropertyString("correct-downscaling", "yes")
                    MPVLib.setPropertyString("sigmoid-upscaling", "yes")
                    MPVLib.setPropertyString("dither-depth", "auto")
                    Log.d("MpvPlayerManager", "FSRCNNX quality properties applied")
                }
                shaderActive != null && shaderActive.contains("Darken_HQ") -> {
                    MPVLib.setPropertyString("deband", "no")
                    MPVLib.setPropertyString("scale", "bilinear")
                    MPVLib.setPropertyString("cscale", "bilinear")
                    MPVLib.setPropertyString("dscale", "bilinear")
                    MPVLib.setPropertyString("correct-downscaling", "no")
                    MPVLib.setPropertyString("sigmoid-upscaling", "no")
                    MPVLib.setPropertyString("dither-depth", "auto")
                    Log.d("MpvPlayerManager", "Light mode properties applied (shader=$shaderActive)")
                }
                shaderActive != null && shaderActive.isNotEmpty() -> {
                    MPVLib.setPropertyString("deband", "yes")
                    MPVLib.setPropertyString("deband-iterations", "2")
                    MPVLib.setPropertyString("deband-threshold", "12")
                    MPVLib.setPropertyString("deband-range", "16")
                    MPVLib.setPropertyString("deband-grain", "5")
                    MPVLib.setPropertyString("scale", "ewa_lanczossharp")
                    MPVLib.setPropertyString("scale-antiring", "0.8")
                    MPVLib.setPropertyString("cscale", "ewa_lanczossharp")
                    MPVLib.setPropertyString("cscale-antiring", "0.8")
                    MPVLib.setPropertyString("dscale", "mitchell")
                    MPVLib.setPropertyString("correct-downscaling", "yes")
                    MPVLib.setPropertyString("sigmoid-upscaling", "yes")
                    MPVLib.setPropertyString("dither-depth", "auto")
                    Log.d("MpvPlayerManager", "Anime4K quality properties applied (shader=$shaderActive)")
                }
                // Reached only when the stored name is the empty string.
                shaderActive != null && shaderActive.isEmpty() -> {
                    MPVLib.setPropertyString("video-sync", "display-resample")
                    MPVLib.setPropertyString("interpolation", "yes")
                    MPVLib.setPropertyString("tscale", "mitchell")
                    MPVLib.setPropertyString("scale", "lanczos")
                    MPVLib.setPropertyString("cscale", "lanczos")
                    MPVLib.setPropertyString("dscale", "mitchell")
                    MPVLib.setPropertyString("correct-downscaling", "yes")
                    MPVLib.setPropertyString("sigmoid-upscaling", "yes")
                    MPVLib.setPropertyString("deband", "yes")
                    MPVLib.setPropertyString("deband-iterations", "1")
                    MPVLib.setPropertyString("deband-threshold", "12")
                    MPVLib.setPropertyString("deband-range", "16")
                    MPVLib.setPropertyString("deband-grain", "5")
                    MPVLib.setPropertyString("dither-depth", "auto")
                    Log.d("MpvPlayerManager", "Sports mode v2 properties applied (lanczos+mitchell+light-deband)")
                }
                else -> {
                    // The null case turns off debanding, high-quality scaling and interpolation,
                    // and empties vf.
                    MPVLib.setPropertyString("deband", "no")
                    MPVLib.setPropertyString("deinterlace", "no")
                    MPVLib.setPropertyString("scale", "bilinear")
                    MPVLib.setPropertyString("cscale", "bilinear")
                    MPVLib.setPropertyString("dscale", "bilinear")
                    MPVLib.setPropertyString("correct-downscaling", "no")
                    MPVLib.setPropertyString("linear-downscaling", "no")
                    MPVLib.setPropertyString("sigmoid-upscaling", "no")
                    MPVLib.setPropertyString("interpolation", "no")
                    MPVLib.setPropertyString("video-sync", "audio")
                    MPVLib.setPropertyString("vf", "")
                }
            }
        } catch (e: Exception) {
            Log.e("MpvPlayerManager", "Failed to load shader", e)
        }
        var streamUrl = url
        if (url.startsWith("https://")) {
            streamUrl = httpsProxy.toProxyUrl(url)
            Log.d("MpvPlayerManager", "Using proxy (HTTPS→HTTP): $url → $streamUrl")
        } else {
            Log.d("MpvPlayerManager", "Direct HTTP: $url")
        }
        // Set just before the command so the idle handler only waits for a timeout once a load has
        // really been sent.
        loadFileSent = true
        MPVLib.command(arrayOf("loadfile", streamUrl, "replace"))
        // The explicit unpause keeps a pause left from the previous file from blocking the new
        // one.
        MPVLib.command(arrayOf("set", "pause", "no"))
    }

    /**
     * Granted focus makes later calls return at once. A denied or failed request leaves the flag
     * false, so the next doPlay asks again.
     */
    fun requestAudioFocus() {
        if (audioFocusGranted) return
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(MpvAudioFocusListener(this))
                .build()
            val result = audioManager.requestAudioFocus(request)
            // The request is stored even when not granted, so release still abandons it.
            audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            audioFocusRequest = request
            Log.d("MpvPlayerManager", "Audio focus request result: $audioFocusGranted (result=$result)")
        } catch (e: Exception) {
            Log.e("MpvPlayerManager", "Failed to request audio focus", e)
        }
    }

    /**
     * Posts three one-shot checks at 1, 2 and 4 s with codes 2, 3 and 4.
     */
    fun scheduleStatusChecks() {
        handler.postDelayed(MpvWatchdogRunnable(this, 2), 1000)
        handler.postDelayed(MpvWatchdogRunnable(this, 3), 2000)
        handler.postDelayed(MpvWatchdogRunnable(this, 4), 4000)
    }



    /**
     * Each step has its own error handling, so a failure in one step does not stop the later ones.
     */
    override fun release() {
        try {
            Log.d("MPVView", "Destroying MPVView")
            MPVLib.listeners.remove(playerView.mpvEventListener)
        } catch (e: Exception) {
            Log.e("MpvPlayerManager", "Error destroying mpv", e)
        }
        // Clears running and the socket under the same lock initialize uses, so the next
        // initialize binds a new socket.
        synchronized(httpsProxy) {
            httpsProxy.running.set(false)
            try { httpsProxy.serverSocket?.close() } catch (_: Exception) {}
            httpsProxy.serverSocket = null
        }
        try {
            // The stored request is abandoned even if focus was never granted; the fields are then
            // reset so a later requestAudioFocus asks again.
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
            audioFocusGranted = false
        } catch (e: Exception) {
            Log.e("MpvPlayerManager", "Failed to abandon audio focus", e)
        }
        // A null token removes every pending callback and message, including the watchdogs, the
        // pause timeout and the status checks.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Converts milliseconds to seconds for mpv's absolute seek: 90500 ms becomes "seek 90.5
     * absolute".
     */
    override fun seekTo(positionMs: Long) {
        val seconds = positionMs / 1000.0
        Log.d("MpvPlayerManager", "seekTo: ${positionMs}ms (${seconds}s)")
        MPVLib.commandString("seek $seconds absolute")
    }

    /**
     * Listeners are told playback stopped right away, without waiting for a pause or idle event.
     */
    override fun stop() {
        MPVLib.command(arrayOf("stop"))
        onPlayingChanged?.invoke(false)
    }

    /**
     * Only sets the property; listeners are notified through the pause property observer.
     */
    override fun pause() {
        MPVLib.setPropertyBoolean("pause", true)
    }
}
