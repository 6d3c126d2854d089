// Stand-in for the native mpv library (libmpv and its JNI glue), which is not built here.
// It keeps options and properties, answers the commands the app sends with the events mpv
// would report (on its own event thread, as mpv does), and decodes and draws nothing.
package is.xyz.mpv;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MPVLib {
    public static final MPVLib INSTANCE = new MPVLib();

    public static final int MPV_EVENT_SHUTDOWN = 1;
    public static final int MPV_EVENT_END_FILE = 7;
    public static final int MPV_EVENT_FILE_LOADED = 8;
    public static final int MPV_EVENT_PLAYBACK_RESTART = 21;
    public static final int MPV_FORMAT_FLAG = 3;
    public static final int MPV_FORMAT_INT64 = 4;
    public static final int MPV_FORMAT_DOUBLE = 5;

    public interface EventListener {
        void eventProperty(String property);

        void eventProperty(String property, Object value);

        void event(int eventId);

        void event(int eventId, long value);
    }

    private static final List<EventListener> listeners = new ArrayList<>();
    private static final Map<String, String> properties = new ConcurrentHashMap<>();
    private static final Map<String, Integer> observed = new HashMap<>();
    private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mpv-events");
        t.setDaemon(true);
        return t;
    });
    private static volatile boolean created;

    private MPVLib() {
    }

    public void addEventListener(EventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void create() {
        properties.clear();
        synchronized (observed) {
            observed.clear();
        }
        created = true;
    }

    /**
     * The Context is ignored and the player is only marked idle, whereas libmpv's initialization
     * starts the player core.
     */
    public static void init(Context context) {
        properties.put("idle-active", "yes");
    }

    public static void destroy() {
        if (!created) return;
        created = false;
        post(MPV_EVENT_SHUTDOWN);
    }

    /**
     * Nothing is created here, whereas libmpv creates an OpenGL render context that later render
     * calls draw into.
     */
    public static void createRenderContext() {
    }

    public static void destroyRenderContext() {
    }

    public static void render(int fbo, int width, int height) {
        // Nothing is decoded, so nothing is drawn into the framebuffer.
    }

    public static void setOptionString(String name, String value) {
        properties.put(name, value);
    }

    public static void command(String[] cmd) {
        if (!created || cmd.length == 0) return;
        switch (cmd[0]) {
            case "loadfile":
                String url = cmd[1];
                setPropertyString("path", url);
                // Like mpv, the stream is opened on the event thread; a source that cannot be
                // opened ends the file with an error instead of loading it.
                events.execute(() -> {
                    if (canOpen(url)) {
                        setPropertyString("end-file-reason", "");
                        setPropertyString("time-pos", "0");
                        setPropertyString("idle-active", "no");
                        post(MPV_EVENT_FILE_LOADED);
                        post(MPV_EVENT_PLAYBACK_RESTART);
                    } else {
                        setPropertyString("end-file-reason", "error");
                        post(MPV_EVENT_END_FILE);
                        setPropertyString("idle-active", "yes");
                    }
                });
                return;
            // An END_FILE event is sent even when nothing is loaded, while mpv sends END_FILE only
            // after a loaded file is unloaded.
            case "stop":
                setPropertyString("end-file-reason", "stop");
                post(MPV_EVENT_END_FILE);
                setPropertyString("idle-active", "yes");
                return;
            case "seek":
                double target = Double.parseDouble(cmd[1]);
                if (cmd.length < 3 || !cmd[2].startsWith("absolute")) {
                    Double now = getPropertyDouble("time-pos");
                    target += now != null ? now : 0.0;
                }
                setPropertyDouble("time-pos", Math.max(0.0, target));
                post(MPV_EVENT_PLAYBACK_RESTART);
                return;
            case "set":
                setPropertyString(cmd[1], cmd[2]);
                return;
            case "change-list":
                String old = properties.getOrDefault(cmd[1], "");
                if ("clr".equals(cmd[2])) {
                    setPropertyString(cmd[1], "");
                } else if ("append".equals(cmd[2])) {
                    setPropertyString(cmd[1], old.isEmpty() ? cmd[3] : old + "," + cmd[3]);
                }
                return;
            default:
        }
    }

    /**
     * Only the format is recorded and no event is sent, whereas libmpv sends an initial change
     * event with the current value right after a property is observed.
     */
    public static void observeProperty(String name, int format) {
        synchronized (observed) {
            observed.put(name, format);
        }
    }

    public static String getPropertyString(String name) {
        return properties.get(name);
    }

    public static Integer getPropertyInt(String name) {
        Double value = getPropertyDouble(name);
        return value != null ? value.intValue() : null;
    }

    public static Double getPropertyDouble(String name) {
        try {
            String value = properties.get(name);
            return value != null ? Double.valueOf(value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean getPropertyBoolean(String name) {
        String value = properties.get(name);
        return value != null ? "yes".equals(value) : null;
    }

    public static void setPropertyString(String name, String value) {
        String old = properties.put(name, value);
        if (value.equals(old)) return;
        Integer format;
        synchronized (observed) {
            format = observed.get(name);
        }
        if (format != null) {
            Object typed = format == MPV_FORMAT_FLAG ? getPropertyBoolean(name)
                    : format == MPV_FORMAT_INT64 ? (Object) getPropertyInt(name)
                    : format == MPV_FORMAT_DOUBLE ? (Object) getPropertyDouble(name) : value;
            deliver(l -> l.eventProperty(name, typed));
        }
    }

    public static void setPropertyInt(String name, int value) {
        setPropertyString(name, Integer.toString(value));
    }

    public static void setPropertyDouble(String name, double value) {
        setPropertyString(name, Double.toString(value));
    }

    public static void setPropertyBoolean(String name, boolean value) {
        setPropertyString(name, value ? "yes" : "no");
    }

    private static boolean canOpen(String url) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return new File(url.startsWith("file://") ? url.substring(7) : url).isFile();
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            conn.disconnect();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            return false;
        }
    }

    private static void post(int eventId) {
        deliver(l -> l.event(eventId));
    }

    private static void deliver(Consumer<EventListener> call) {
        events.execute(() -> {
            List<EventListener> targets;
            synchronized (listeners) {
                targets = new ArrayList<>(listeners);
            }
            try {
                for (EventListener l : targets) call.accept(l);
            } catch (RuntimeException e) {
                // A listener that fails (for example while the app removes its own listener)
                // loses this event only; the event thread goes on.
                Log.w("mpv", "event listener failed", e);
            }
        });
    }
}
