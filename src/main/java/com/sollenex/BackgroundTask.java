/*
 * A Runnable whose work is picked by the kind given at construction, with target cast to the type
 * that kind needs. Kind 0 runs a BaseMPVView's ready callback if one is set, and 1 runs an
 * MpvHttpsProxy accept loop. Any other value moves focus to the lock button of a PlayerView. A
 * target of the wrong type for its kind fails with a ClassCastException.
 */
package com.sollenex;

import android.util.Log;
import android.view.View;

import androidx.media3.ui.PlayerView;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                BaseMPVView view = (BaseMPVView) target;
                kotlin.jvm.functions.Function0<kotlin.Unit> onMpvReady = view.getOnMpvReady();
                if (onMpvReady != null) {
                    onMpvReady.invoke();
                }
                return;
            case 1:
                MpvHttpsProxy proxy = (MpvHttpsProxy) target;
                Log.d("MpvHttpsProxy", "Proxy started on port " + proxy.port);
                // Accept connections until the proxy is stopped, one thread per client
                while (true) {
                    // The running flag is read before each accept, so clearing it ends the loop
                    // only once the current blocking accept returns or throws.
                    AtomicBoolean running = proxy.running;
                    if (!running.get()) {
                        break;
                    }
                    try {
                        ServerSocket serverSocket = proxy.serverSocket;
                        Socket socket = serverSocket.accept();
                        // Each accepted socket gets its own thread, so a slow client does not hold
                        // up the next accept.
                        new Thread(new app.task.MultiTaskRunnable(proxy, 9, socket)).start();
                    } catch (Exception e) {
                        // An accept failure is logged only while the proxy still counts as
                        // running; once the flag is cleared, the loop ends quietly at its next
                        // check.
                        if (running.get()) {
                            Log.w("MpvHttpsProxy", "Accept error", e);
                        }
                    }
                }
                Log.d("MpvHttpsProxy", "Proxy stopped");
                return;
            default:
                PlayerView playerView = (PlayerView) target;
                View child = playerView.findViewById(R.id.btn_lock);
                if (child != null) {
                    child.requestFocus();
                }
                return;
        }
    }
}
