package com.sollenex;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Playing-state callback that both managers install in logPlayingChanges(). It captures
 * nothing, so one shared instance serves both; it only logs the state.
 */
public final class PlayingStateLogger extends Lambda<Unit> implements Function1<Boolean, Unit> {
    public static final PlayingStateLogger INSTANCE = new PlayingStateLogger();

    PlayingStateLogger() {
        super(1);
    }

    @Override
    public Unit invoke(Boolean isPlaying) {
        Log.d("PlayerActivity", "isPlaying: " + isPlaying);
        return Unit.INSTANCE;
    }
}
