/* Stand-in for the maker's VPN library: the server-list task (the maker's API is not rebuilt).
   Reads a JSON array of nodes ({"name","country","area","host","port","vip"}) from the URL in
   "vpn.prefs" key "server_list_url" (http, https or file), by default from the list shipped as
   raw resource vpn_servers; scores each node by its TCP connect time (0 = unreachable), hands the
   list to VpnManager (onServersReady), then sends receiver codes 104 and 19. */
package co.allconnected.lib.net;

import android.content.Context;
import android.text.TextUtils;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.receiver.VpnActivateReceiver;
import co.allconnected.lib.stat.json.JsonParser;
import co.allconnected.lib.stat.util.ErrorReporter;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class NetworkChecker implements Runnable {
    private static final int PING_TIMEOUT = 2000;
    private static boolean running;

    private final Context context;
    private boolean force;

    public NetworkChecker(Context context) {
        this.context = context.getApplicationContext();
        VpnManager.init(context);
    }

    // reload even when a list is kept
    public NetworkChecker forceRefresh(boolean force) {
        this.force = force;
        return this;
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        synchronized (NetworkChecker.class) {
            if (running) return;
            running = true;
        }
        try {
            List<VpnNode> nodes = force || !VpnData.hasServers() ? load() : VpnData.cache;
            if (nodes != null) {
                VpnManager.getInstance().setServers(nodes);
            }
            VpnActivateReceiver.send(VpnActivateReceiver.LIST_REFRESHED);
            if (nodes != null || VpnData.hasServers()) {
                VpnActivateReceiver.send(VpnActivateReceiver.READY);
            }
        } finally {
            synchronized (NetworkChecker.class) {
                running = false;
            }
        }
    }

    private List<VpnNode> load() {
        try {
            String url = VpnManager.getPrefs().getString("server_list_url", null);
            InputStream in = TextUtils.isEmpty(url)
                    ? context.getResources().openRawResource(co.allconnected.lib.vip.R.raw.vpn_servers)
                    : new URL(url).openStream();
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String json = scanner.hasNext() ? scanner.next() : "";
            in.close();
            VpnNode[] array = JsonParser.parse(json, VpnNode[].class);
            if (array == null) return null;
            List<VpnNode> nodes = new ArrayList<>(Arrays.asList(array));
            for (VpnNode node : nodes) {
                measure(node);
            }
            return nodes;
        } catch (Exception e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    // score 100 for an instant connect, one less per 20 ms; signal 1..4 from the score
    private static void measure(VpnNode node) {
        int score = 0;
        try (Socket socket = new Socket()) {
            long start = System.currentTimeMillis();
            socket.connect(new InetSocketAddress(node.getHost(), node.getPort()), PING_TIMEOUT);
            score = Math.max(1, 100 - (int) (System.currentTimeMillis() - start) / 20);
        } catch (Exception e) {
            // unreachable
        }
        node.setScore(score);
        node.setSignal(score == 0 ? 0 : Math.min(4, 1 + score / 25));
    }
}
