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
import androidx.media3.common.h_2;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

/**
 * Listener attached to every player this manager builds. It reads the callback fields from the
 * manager on each event, so callbacks set or replaced after the player was built still receive
 * events. A null callback is skipped.
 */
public final class PlayerManager$buildPlayer$1$1 implements Player.Listener {
    /**
     * The player this listener was added to. State and playing checks query this player, not
     * manager.player, which may already point to a replacement.
     */
    public final ExoPlayer player;
    public final PlayerManager manager;

    public PlayerManager$buildPlayer$1$1(ExoPlayer p, PlayerManager m) {
        this.player = p;
        this.manager = m;
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes attributes) {
        h_2.a(this, attributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        h_2.b(this, audioSessionId);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands commands) {
        h_2.c(this, commands);
    }

    @Override
    public void onCues(List cues) {
        h_2.e(this, cues);
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        h_2.d(this, cueGroup);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        h_2.f(this, deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        h_2.g(this, volume, muted);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        h_2.h(this, player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        h_2.i(this, isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Passes the player's own playing flag through unchanged.
        u2.l_2 playingCallback = this.manager.onPlayingChanged;
        if (playingCallback != null) {
            playingCallback.invoke(isPlaying);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        h_2.k(this, isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        h_2.l(this, maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        h_2.m(this, mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        h_2.n(this, mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        h_2.o(this, metadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        h_2.p(this, playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        h_2.q(this, playbackParameters);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Codes 1 to 4 map to IDLE, BUFFERING, READY and ENDED. Any other code is logged with its
        // number.
        String stateName = state != 1 ? state != 2 ? state != 3 ? state != 4 ? "UNKNOWN(" + state + ")" : "ENDED" : "READY" : "BUFFERING" : "IDLE";
        Log.d("PlayerManager", "PlaybackState: " + stateName + ", isPlaying=" + this.player.isPlaying());
        // Playing is reported only in READY, so every other state sends false to the callback.
        boolean isPlaying = state == 3 && this.player.isPlaying();
        u2.l_2 playingCallback = this.manager.onPlayingChanged;
        if (playingCallback != null) {
            playingCallback.invoke(isPlaying);
        }
        u2.p_2 stateCallback = this.manager.onPlaybackState;
        if (stateCallback != null) {
            // The second argument is null for ordinary state changes. onPlayerError sends -1 with
            // a message instead.
            stateCallback.d(state, null);
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
        h_2.s(this, reason);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e("PlayerManager", "PlayerError: " + ((Object) error.getErrorCodeName()) + " - " + error.getMessage(), error);
        u2.p_2 stateCallback = this.manager.onPlaybackState;
        if (stateCallback != null) {
            String message = error.getMessage();
            // Code -1 marks an error. When the exception has no message a fixed text is sent
            // instead, so the callback never receives null here.
            stateCallback.d(-1, message == null ? "\u64ad\u653e\u5931\u8d25" : message);
        }
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException playbackException) {
        h_2.u(this, playbackException);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        h_2.v(this, playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        h_2.w(this, mediaMetadata);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo2, int reason) {
        h_2.y(this, positionInfo, positionInfo2, reason);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        h_2.x(this, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        h_2.z(this);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        h_2.A(this, repeatMode);
    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        h_2.B(this, seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        h_2.C(this, seekForwardIncrementMs);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        h_2.D(this, shuffleModeEnabled);
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        h_2.E(this, skipSilenceEnabled);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        h_2.F(this, width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        h_2.G(this, timeline, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
        h_2.H(this, trackSelectionParameters);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        h_2.I(this, tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Width and height are passed as reported, including 0x0 when the size is unknown.
        Log.d("PlayerManager", "Video size: " + videoSize.width + "x" + videoSize.height);
        u2.p_2 sizeCallback = this.manager.onVideoSize;
        if (sizeCallback != null) {
            sizeCallback.d(videoSize.width, videoSize.height);
        }
    }

    @Override
    public void onVolumeChanged(float volume) {
        h_2.K(this, volume);
    }
}
