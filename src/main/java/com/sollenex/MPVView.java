/*
 * A playback view on BaseMPVView that registers itself as its own surface-texture listener and as
 * the base class's static instance. It also holds an optional EventListener and parent View, both
 * set through setters. Option is a key/value pair that compares by both fields.
 */
package com.sollenex;

import android.content.Context;
import android.view.View;

public final class MPVView extends BaseMPVView {
    public EventListener eventListener;
    public final MpvEventForwarder mpvEventListener;
    public View parentView;

    public static final class Option {
        public final String key;
        public final String value;

        public Option(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Option)) {
                return false;
            }
            Option option = (Option) other;
            return java.util.Objects.equals(this.key, option.key) && java.util.Objects.equals(this.value, option.value);
        }

        @Override
        public final int hashCode() {
            // The hash is key.hashCode() * 31 + value.hashCode(), consistent with equals over both
            // fields.
            return this.value.hashCode() + (this.key.hashCode() * 31);
        }

        @Override
        public final String toString() {
            return "Option(key=" + this.key + ", value=" + this.value + ")";
        }
    }

    public MPVView(Context ctx) {
        super(ctx, null);
        setSurfaceTextureListener(this);
        // Each new view overwrites the static instance, so only the most recently built MPVView is
        // reachable through it.
        BaseMPVView.instance = this;
        // The forwarder is built after instance is set and receives this view.
        this.mpvEventListener = new MpvEventForwarder(this);
    }

    public final EventListener getEventListener() {
        return this.eventListener;
    }

    public final View getParentView() {
        return this.parentView;
    }

    public final void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public final void setParentView(View view) {
        this.parentView = view;
    }

    public static final class Companion {
    }

    /**
     * Same callbacks as MPVLib.EventListener, without onShutdown.
     */
    public interface EventListener {
        void onEndFile();

        void onFileLoaded();

        void onPlaybackRestart();

        void onPropertyChange(String name, Object value);

        final class DefaultImpls {
        }
    }
}
