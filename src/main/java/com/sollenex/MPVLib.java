/*
 * Wraps the static is.xyz.mpv.MPVLib API. The option, property, command and observe methods
 * forward one-to-one, and a static initializer registers a single listener with the native
 * library. That listener passes each event on to every EventListener in the shared listeners list.
 * Registration happens once, when this class is first loaded, and the list is read again for each
 * event, so a listener added later receives events from the next one on.
 */
package com.sollenex;

import java.util.ArrayList;
import java.util.Iterator;

public final class MPVLib {
    /**
     * Listeners are called in list order on whatever thread delivers the event, and every listener
     * gets every forwarded event.
     */
    public static final ArrayList<EventListener> listeners = new ArrayList<>();

    /**
     * Callback set for the events passed on below; it has onShutdown, which MPVView.EventListener
     * lacks.
     */
    public interface EventListener {
        void onEndFile();

        void onFileLoaded();

        void onPlaybackRestart();

        void onPropertyChange(String name, Object value);

        void onShutdown();

        final class DefaultImpls {
        }
    }

    static {
        is.xyz.mpv.MPVLib.INSTANCE.addEventListener(new is.xyz.mpv.MPVLib.EventListener() {
            @Override // is.xyz.mpv.MPVLib.EventListener
            public final void eventProperty(String property) {
                Iterator it = MPVLib.listeners.iterator();
                while (it.hasNext()) {
                    ((EventListener) it.next()).onPropertyChange(property, null);
                }
            }

            @Override // is.xyz.mpv.MPVLib.EventListener
            public final void event(int eid) {
                // Id 21 goes to onPlaybackRestart, and ids 1, 7 and 8 go to onShutdown, onEndFile
                // and onFileLoaded; every other id is dropped silently.
                if (eid == 21) {
                    for (EventListener eventListener : (ArrayList<EventListener>) MPVLib.listeners) {
                        eventListener.onPlaybackRestart();
                    }
                    return;
                }
                switch (eid) {
                    case 1:
                        for (EventListener eventListener2 : (ArrayList<EventListener>) MPVLib.listeners) {
                            eventListener2.onShutdown();
                        }
                        return;
                    case 7:
                        for (EventListener eventListener3 : (ArrayList<EventListener>) MPVLib.listeners) {
                            eventListener3.onEndFile();
                        }
                        return;
                    case 8:
                        for (EventListener eventListener4 : (ArrayList<EventListener>) MPVLib.listeners) {
                            eventListener4.onFileLoaded();
                        }
                        return;
                    default:
                        return;
                }
            }

            @Override // is.xyz.mpv.MPVLib.EventListener
            public final void eventProperty(String property, Object value) {
                Iterator it = MPVLib.listeners.iterator();
                while (it.hasNext()) {
                    ((EventListener) it.next()).onPropertyChange(property, value);
                }
            }

            @Override // is.xyz.mpv.MPVLib.EventListener
            public final void event(int eid, long value) {
                // Same mapping as the single-argument event; the extra value is not passed on.
                if (eid == 21) {
                    for (EventListener eventListener : (ArrayList<EventListener>) MPVLib.listeners) {
                        eventListener.onPlaybackRestart();
                    }
                    return;
                }
                switch (eid) {
                    case 1:
                        for (EventListener eventListener2 : (ArrayList<EventListener>) MPVLib.listeners) {
                            eventListener2.onShutdown();
                        }
                        return;
                    case 7:
                        for (EventListener eventListener3 : (ArrayList<EventListener>) MPVLib.listeners) {
                            eventListener3.onEndFile();
                        }
                        return;
                    case 8:
                        for (EventListener eventListener4 : (ArrayList<EventListener>) MPVLib.listeners) {
                            eventListener4.onFileLoaded();
                        }
                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * The array goes through as given, so this is the form to use when an argument itself contains
     * spaces.
     */
    public static final void command(String[] cmd) {
        is.xyz.mpv.MPVLib.command(cmd);
    }

    public static final void setOption(String key, String value) {
        is.xyz.mpv.MPVLib.setOptionString(key, value);
    }

    public static final void setPropertyBoolean(String name, boolean value) {
        is.xyz.mpv.MPVLib.setPropertyBoolean(name, value);
    }

    public static final void setPropertyString(String name, String value) {
        is.xyz.mpv.MPVLib.setPropertyString(name, value);
    }

    public static final void setPropertyInt(String name, int value) {
        is.xyz.mpv.MPVLib.setPropertyInt(name, value);
    }

    public static final void setPropertyDouble(String name, double value) {
        is.xyz.mpv.MPVLib.setPropertyDouble(name, value);
    }

    public static final String getPropertyString(String name) {
        return is.xyz.mpv.MPVLib.getPropertyString(name);
    }

    public static final Integer getPropertyInt(String name) {
        return is.xyz.mpv.MPVLib.getPropertyInt(name);
    }

    public static final Double getPropertyDouble(String name) {
        return is.xyz.mpv.MPVLib.getPropertyDouble(name);
    }

    public static final Boolean getPropertyBoolean(String name) {
        return is.xyz.mpv.MPVLib.getPropertyBoolean(name);
    }

    public static final void observeProperty(String name, int format) {
        is.xyz.mpv.MPVLib.observeProperty(name, format);
    }

    public static final void commandString(String command) {
        // The string is trimmed and split on runs of whitespace, e.g. "seek  10 relative" becomes
        // ["seek", "10", "relative"]; an argument containing a space is split into several.
        is.xyz.mpv.MPVLib.command(command.trim().split("\\s+"));
    }
}
