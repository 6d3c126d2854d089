/*
 * Relays mpv library events to whatever MPVView.EventListener the view holds when each event
 * arrives. A listener set or replaced later still receives events, and a null listener drops them.
 */
package com.sollenex;

public final class MpvEventForwarder implements MPVLib.EventListener {
    public final MPVView view;

    public MpvEventForwarder(MPVView mpvView) {
        this.view = mpvView;
    }

    @Override // com.sollenex.MPVLib.EventListener
    public final void onFileLoaded() {
        // The listener is read once into a local, so the null check and the call use the same
        // object even if the view's listener changes meanwhile.
        MPVView.EventListener eventListener = this.view.getEventListener();
        if (eventListener != null) {
            eventListener.onFileLoaded();
        }
    }

    @Override // com.sollenex.MPVLib.EventListener
    public final void onPropertyChange(String property, Object value) {
        MPVView.EventListener eventListener = this.view.getEventListener();
        if (eventListener != null) {
            eventListener.onPropertyChange(property, value);
        }
    }

    @Override // com.sollenex.MPVLib.EventListener
    public final void onPlaybackRestart() {
        MPVView.EventListener eventListener = this.view.getEventListener();
        if (eventListener != null) {
            eventListener.onPlaybackRestart();
        }
    }

    @Override // com.sollenex.MPVLib.EventListener
    public final void onEndFile() {
        MPVView.EventListener eventListener = this.view.getEventListener();
        if (eventListener != null) {
            eventListener.onEndFile();
        }
    }

    @Override // com.sollenex.MPVLib.EventListener
    public final void onShutdown() {
    }
}
