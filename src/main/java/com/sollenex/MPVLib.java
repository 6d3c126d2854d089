package com.sollenex;

import java.util.ArrayList;
import java.util.Iterator;

public final class MPVLib {
    public static final ArrayList listeners = new ArrayList();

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
}
