/*
 * Adapts ExoPlayer listener events to PlayerManager's Kotlin callbacks for playing status,
 * playback state and video size. Four events act. onIsPlayingChanged and onPlaybackStateChanged
 * both feed the playing callback, onPlaybackStateChanged and onPlayerError feed the state
 * callback, and onVideoSizeChanged feeds the size callback. Every other override calls the
 * Player.Listener default, which does nothing, so those events are ignored. Because two paths
 * report playing status, the playing callback can receive the same value twice.
 */
package com.sollenex;

import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Listener attached to every player this manager builds. It reads the callback fields from the
 * manager on each event, so callbacks set or replaced after the player was built still receive
 * events. A null callback is skipped.
 */
public final class PlayerEventForwarder implements Player.Listener {
    /**
     * The player this listener was added to. State and playing checks query this player, not
     * manager.player, which may already point to a replacement.
     */
    public final ExoPlayer player;
    /**
     * Holds only the manager, whose callback fields are read at event time rather than copied
     * here.
     */
    public final PlayerManager manager;

    public PlayerEventForwarder(ExoPlayer p, PlayerManager m) {
        this.player = p;
        this.manager = m;
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes attributes) {
        // Audio attributes, session ids and available commands are not forwarded; these defaults
        // do nothing.
        Player.Listener.super.onAudioAttributesChanged(attributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {
        Player.Listener.super.onAvailableCommandsChanged(commands);
    }

    @Override
    public void onCues(List cues) {
        // Subtitle cues in both list and group form are ignored, so no subtitle text reaches the
        // manager from this listener.
        Player.Listener.super.onCues(cues);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        Player.Listener.super.onCues(cueGroup);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        // Device info and device volume changes are ignored.
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        // Events are handled through the individual callbacks, so the batched onEvents summary is
        // left to its empty default.
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        // Loading progress, in both the current and the deprecated onLoadingChanged form, is not
        // reported.
        Player.Listener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Passes the player's own playing flag through unchanged.
        Function1<? super Boolean, Unit> playingCallback = this.manager.onPlayingChanged;
        if (playingCallback != null) {
            // The value reaches the callback as a boxed Boolean through Kotlin's Function1.
            playingCallback.invoke(isPlaying);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // Media item transitions, media metadata and timed metadata are ignored.
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // playWhenReady changes are not forwarded; onIsPlayingChanged already covers the effective
        // playing status.
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Speed and pitch changes are ignored.
        Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Codes 1 to 4 map to IDLE, BUFFERING, READY and ENDED. Any other code is logged with its
        // number.
        String stateName = state != 1 ? state != 2 ? state != 3 ? state != 4 ? "UNKNOWN(" + state + ")" : "ENDED" : "READY" : "BUFFERING" : "IDLE";
        Log.d("PlayerManager", "PlaybackState: " + stateName + ", isPlaying=" + this.player.isPlaying());
        // Playing is reported only in READY, so every other state sends false to the callback.
        boolean isPlaying = state == 3 && this.player.isPlaying();
        Function1<? super Boolean, Unit> playingCallback = this.manager.onPlayingChanged;
        if (playingCallback != null) {
            playingCallback.invoke(isPlaying);
        }
        // The raw ExoPlayer code is sent, so receivers see 1 for idle as well as 2 to 4.
        Function2<? super Integer, ? super String, Unit> stateCallback = this.manager.onPlaybackState;
        if (stateCallback != null) {
            // The second argument is null for ordinary state changes. onPlayerError sends -1 with
            // a message instead.
            stateCallback.invoke(state, null);
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
        // Suppression reasons, such as transient audio focus loss, are not reported separately.
        Player.Listener.super.onPlaybackSuppressionReasonChanged(reason);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // getErrorCodeName gives the symbolic code name for the log, and the full exception is
        // attached as the throwable.
        Log.e("PlayerManager", "PlayerError: " + ((Object) error.getErrorCodeName()) + " - " + error.getMessage(), error);
        Function2<? super Integer, ? super String, Unit> stateCallback = this.manager.onPlaybackState;
        if (stateCallback != null) {
            String message = error.getMessage();
            // Code -1 marks an error. When the exception has no message a fixed text is sent
            // instead, so the callback never receives null here.
            stateCallback.invoke(-1, message == null ? "\u64ad\u653e\u5931\u8d25" : message);
        }
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException playbackException) {
        // Only onPlayerError acts on errors; this change event, which also fires when an error is
        // cleared, is ignored.
        Player.Listener.super.onPlayerErrorChanged(playbackException);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The deprecated combined state callback is ignored because onPlaybackStateChanged handles
        // state.
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        // Playlist metadata is ignored.
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int reason) {
        // Seeks and other position jumps are not reported in either overload, so seek feedback
        // comes from the callers.
        Player.Listener.super.onPositionDiscontinuity(positionInfo, positionInfo2, reason);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        // The first rendered frame is not reported; readiness reaches callers only through the
        // state callback.
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Repeat and shuffle modes, seek increments and skip-silence settings are all ignored.
        Player.Listener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        // Surface size changes are ignored; only the video's own size is forwarded below.
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Timeline changes are ignored, so duration is not pushed to the manager from here.
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(trackSelectionParameters);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        // Track and track-selection changes are ignored.
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Width and height are passed as reported, including 0x0 when the size is unknown.
        Log.d("PlayerManager", "Video size: " + videoSize.width + "x" + videoSize.height);
        Function2<? super Integer, ? super Integer, Unit> sizeCallback = this.manager.onVideoSize;
        if (sizeCallback != null) {
            // Example: a 1920x1080 stream sends (1920, 1080).
            sizeCallback.invoke(videoSize.width, videoSize.height);
        }
    }

    @Override
    public void onVolumeChanged(float volume) {
        // Volume changes are ignored.
        Player.Listener.super.onVolumeChanged(volume);
    }
}
