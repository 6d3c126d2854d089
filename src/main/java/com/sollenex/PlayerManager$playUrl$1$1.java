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
 * One-shot listener that applies a resume position once a newly loaded item is ready. loadFile
 * adds it only for positions above zero.
 */
public final class PlayerManager$playUrl$1$1 implements Player.Listener {
    public final ExoPlayer player;
    /**
     * Milliseconds, passed to seekTo unchanged.
     */
    public final long seekPositionMs;

    public PlayerManager$playUrl$1$1(ExoPlayer p, long pos) {
        this.player = p;
        this.seekPositionMs = pos;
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
        h_2.j(this, isPlaying);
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

    // Seeks to the resume position once the player is ready, then detaches
    @Override
    public void onPlaybackStateChanged(int state) {
        // State 3 is READY. Earlier states such as BUFFERING are ignored, and if READY is never
        // reached the listener stays registered and never seeks. Removing itself after the first
        // READY stops later READY transitions, such as after a user seek or a rebuffer, from
        // jumping back to this position.
        if (state == 3) {
            this.player.seekTo(this.seekPositionMs);
            Log.d("PlayerManager", "Resumed at " + this.seekPositionMs + "ms");
            this.player.removeListener(this);
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
        h_2.s(this, reason);
    }

    @Override
    public void onPlayerError(PlaybackException playbackException) {
        h_2.t(this, playbackException);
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
        h_2.J(this, videoSize);
    }

    @Override
    public void onVolumeChanged(float volume) {
        h_2.K(this, volume);
    }
}
