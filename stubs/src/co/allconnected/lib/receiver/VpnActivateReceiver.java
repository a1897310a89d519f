/* Stand-in for the maker's VPN library: hands the library's event codes to the registered
   listeners on the main thread: 104 list refreshed, 19 ready to connect, 3 connected,
   2 disconnected, 18/17 service running/stopped. */
package co.allconnected.lib.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.allconnected.lib.VpnManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnActivateReceiver {
    public static final int DISCONNECTED = 2;
    public static final int CONNECTED = 3;
    public static final int SERVICE_STOPPED = 17;
    public static final int SERVICE_RUNNING = 18;
    public static final int READY = 19;
    public static final int LIST_REFRESHED = 104;

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onEvent(int type);
    }

    public static void register(Context context, Listener listener) {
        VpnManager.init(context);
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void unregister(Context context, Listener listener) {
        listeners.remove(listener);
    }

    public static void send(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) listener.onEvent(type);
            }
        });
    }
}
