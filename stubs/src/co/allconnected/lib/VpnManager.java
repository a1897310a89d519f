/* Stand-in for the maker's VPN library: the VPN engine. The VPN server is not rebuilt: the tunnel
   is a TCP connection to the node's host:port, connected while it stays open. State machine
   idle/connecting/connected; consent through VpnService.prepare; the developer override in
   "vpn.prefs" (ip, port, proto, key) replaces the endpoint and each connection stores the
   last_* values and writes the tunnel's client.conf (cache dir); status broadcast
   VpnStatusAction.getAction() with int "status" (8 connected, 0 not). The library learns the app
   context from the first NetworkChecker (init). */
package co.allconnected.lib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.helper.ActivityHelper;
import co.allconnected.lib.net.NetworkChecker;
import co.allconnected.lib.receiver.VpnActivateReceiver;
import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.utils.TaskExecutor;
import co.allconnected.lib.utils.VpnStatusAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnManager {
    public static final String PREFS = "vpn.prefs";
    public static final int ERROR_CONNECT = 1;
    private static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final long RETRY_DELAY = 3000L;

    private static VpnManager instance;
    private static Context appContext;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnCallback> callbacks = new CopyOnWriteArrayList<>();
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int state = IDLE;
    // bumped on every state reset, so results of an older attempt are dropped
    private int attempt;
    private boolean pendingConnect;
    private VpnNode node;
    private Socket socket;

    public static synchronized VpnManager getInstance() {
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    public static synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            VpnData.init(appContext);
            ActivityHelper.register((Application) appContext);
        }
    }

    public static Context getContext() {
        return appContext;
    }

    public static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void addCallback(VpnCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(VpnCallback callback) {
        callbacks.remove(callback);
    }

    public void addListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isReady() {
        return VpnData.hasServers();
    }

    public List<VpnNode> getFreeServers(boolean sorted) {
        return servers(false, sorted);
    }

    public List<VpnNode> getVipServers() {
        return getVipServers(false);
    }

    public List<VpnNode> getVipServers(boolean sorted) {
        return servers(true, sorted);
    }

    // copies; sorted = best score first
    private List<VpnNode> servers(boolean vip, boolean sorted) {
        List<VpnNode> result = new ArrayList<>();
        List<VpnNode> cache = VpnData.cache;
        if (cache != null) {
            for (VpnNode n : cache) {
                if (n.isVip() == vip) result.add(n);
            }
        }
        if (sorted) {
            Collections.sort(result, new Comparator<VpnNode>() {
                @Override
                public int compare(VpnNode a, VpnNode b) {
                    return b.getScore() - a.getScore();
                }
            });
        }
        return result;
    }

    /**
     * The node to use: the current one when it is still in the list (fresh copy), else the best
     * scored server of the list; the current one when no list is loaded.
     */
    public static VpnNode selectNode(VpnNode current, String token, int connectMode, List<VpnNode> servers,
                                     boolean signedIn) {
        if (servers == null || servers.isEmpty()) {
            return current;
        }
        VpnNode best = servers.get(0);
        for (VpnNode n : servers) {
            if (n.isSameServer(current)) return n;
            if (n.getScore() > best.getScore()) best = n;
        }
        return best;
    }

    public void prepareConnect() {
        if (!VpnData.hasServers() && !NetworkChecker.isRunning() && appContext != null) {
            TaskExecutor.getInstance().execute(new NetworkChecker(appContext));
        }
    }

    public void connect() {
        connect(null);
    }

    public void connect(VpnNode target) {
        if (state != IDLE || appContext == null) return;
        final Intent consent = VpnService.prepare(appContext);
        if (consent != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (VpnCallback c : callbacks) c.onAuthRequired(consent);
                    for (VpnStateListener l : listeners) l.onRequestPermission(consent);
                }
            });
            return;
        }
        final VpnNode chosen = choose(target);
        if (chosen == null) {
            // no list yet: connect once it arrives
            pendingConnect = true;
            prepareConnect();
            return;
        }
        pendingConnect = false;
        for (VpnCallback c : callbacks) {
            if (!c.onNodeSelected(chosen)) return;
        }
        for (VpnStateListener l : listeners) {
            if (!l.shouldConnect(chosen)) return;
        }
        node = chosen;
        state = CONNECTING;
        post(new Runnable() {
            @Override
            public void run() {
                for (VpnStateListener l : listeners) l.onStart();
                for (VpnCallback c : callbacks) c.onConnecting(chosen);
                for (VpnStateListener l : listeners) l.onConnecting(chosen);
            }
        });
        VpnActivateReceiver.send(VpnActivateReceiver.SERVICE_RUNNING);
        open(attempt);
    }

    // a real server as given; else (null or the "fastest" row, which has no host) the best
    // scored server of its kind
    private VpnNode choose(VpnNode target) {
        if (target != null && !TextUtils.isEmpty(target.getHost())) {
            return target;
        }
        List<VpnNode> list = target != null && target.isVip() ? getVipServers(true) : getFreeServers(true);
        if (list.isEmpty() && VpnData.isVip()) {
            list = getVipServers(true);
        }
        return list.isEmpty() ? null : list.get(0);
    }

    private void open(final int id) {
        SharedPreferences prefs = getPrefs();
        String ip = prefs.getString("ip", null);
        final String host = TextUtils.isEmpty(ip) ? node.getHost() : ip;
        final int port = prefs.getInt("port", 0) > 0 ? prefs.getInt("port", 0) : node.getPort();
        final String proto = prefs.getString("proto", "tcp");
        final String key = prefs.getString("key", "");
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onOpened(id, s, host, port, proto, key);
                        }
                    });
                } catch (final IOException e) {
                    close(s);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onFailed(id, e.toString());
                        }
                    });
                }
            }
        });
    }

    private void onOpened(final int id, final Socket s, String host, int port, String proto, String key) {
        if (id != attempt || state != CONNECTING) {
            close(s);
            return;
        }
        socket = s;
        state = CONNECTED;
        getPrefs().edit().putString("last_ip", host).putInt("last_port", port)
                .putString("last_proto", proto).putString("last_key", key).apply();
        writeClientConf(host, port);
        final VpnNode connected = node;
        for (VpnCallback c : callbacks) c.onConnected(connected);
        for (VpnStateListener l : listeners) l.onConnected(connected);
        sendStatus(8);
        VpnActivateReceiver.send(VpnActivateReceiver.CONNECTED);
        // the tunnel is up while the server keeps the connection open
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) >= 0) {
                        // data from the server is not used
                    }
                } catch (IOException ignored) {
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (id == attempt && state == CONNECTED) {
                            reset();
                        }
                    }
                });
            }
        });
    }

    private void onFailed(final int id, String message) {
        if (id != attempt || state != CONNECTING) return;
        boolean retry = false;
        for (VpnCallback c : callbacks) retry |= c.onConnectFailed(ERROR_CONNECT, message);
        for (VpnStateListener l : listeners) retry |= l.shouldHandleError(ERROR_CONNECT, message);
        if (retry) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (id == attempt && state == CONNECTING) open(id);
                }
            }, RETRY_DELAY);
        } else {
            for (VpnCallback c : callbacks) c.onError(ERROR_CONNECT, message);
            for (VpnStateListener l : listeners) l.onError(ERROR_CONNECT, message);
            reset();
        }
    }

    public void disconnect() {
        pendingConnect = false;
        if (state != IDLE) reset();
    }

    // back to idle: close the tunnel and tell everyone
    private void reset() {
        state = IDLE;
        attempt++;
        close(socket);
        socket = null;
        final VpnNode last = node;
        post(new Runnable() {
            @Override
            public void run() {
                for (VpnCallback c : callbacks) c.onDisconnected(last);
                for (VpnStateListener l : listeners) l.onDisconnected(last);
            }
        });
        sendStatus(0);
        VpnActivateReceiver.send(VpnActivateReceiver.DISCONNECTED);
        VpnActivateReceiver.send(VpnActivateReceiver.SERVICE_STOPPED);
    }

    /**
     * Called by NetworkChecker with the measured list: keeps it, then onServersReady, then a
     * connect asked for while no list was there.
     */
    public void setServers(final List<VpnNode> nodes) {
        post(new Runnable() {
            @Override
            public void run() {
                VpnData.cache = nodes;
                for (VpnCallback c : callbacks) c.onServersReady();
                if (pendingConnect && state == IDLE) connect(null);
            }
        });
    }

    // the tunnel's client config, as the engine keeps it in the cache dir
    private static void writeClientConf(String host, int port) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(appContext.getCacheDir(), "client.conf")), "UTF-8")) {
            w.write("remote " + host + " " + port + "\nauth-user-pass\n");
        } catch (IOException ignored) {
        }
    }

    private void sendStatus(int status) {
        appContext.sendBroadcast(new Intent(VpnStatusAction.getAction())
                .setPackage(appContext.getPackageName()).putExtra("status", status));
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    public void loadAds(String placement) {
        AdLoader.load(appContext, placement);
    }

    public void logEvent(String id) {
        StatTracker.logEvent(appContext, id);
    }

    public void logEventWithParam(String id, String key, String value) {
        StatTracker.logEvent(appContext, id, key, value);
    }
}
