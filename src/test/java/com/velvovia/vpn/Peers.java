package com.velvovia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The network peers of the tests, all on 127.0.0.1: a VPN node (a TCP listener that holds every
 * connection), a small HTTP server, the server list the app loads, and a main-looper wait for work
 * done on background threads.
 */
public final class Peers {
    private static ServerSocket node;
    private static final List<Socket> held = new ArrayList<>();
    private static ServerSocket sites;

    private Peers() {
    }

    /** As on a device, SystemClock.sleep off the main thread (the site scan's probes) waits instead
     *  of moving the UI clock past the splash. */
    @Implements(SystemClock.class)
    public static class DeviceSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(ms);
                return;
            }
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The port of the shared VPN node, started once per JVM. */
    public static synchronized int nodePort() {
        if (node == null) {
            try {
                node = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Socket socket = node.accept();
                            synchronized (held) {
                                held.add(socket);
                            }
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }
        return node.getLocalPort();
    }

    /** Closes every connection the node holds, as a VPN server that drops its clients. */
    public static void dropConnections() throws IOException {
        synchronized (held) {
            for (Socket socket : held) {
                socket.close();
            }
            held.clear();
        }
    }

    /** The site scan probes fixed public sites: every app start routes web requests to hosts other
     *  than this machine to a local server standing in for them (youtube 200, facebook a redirect
     *  to https, twitter 204, others 404), so no test reaches outside. */
    public static synchronized void routeWebLocally() throws IOException {
        if (sites == null) {
            sites = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            startSites();
        }
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, sites.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                boolean web = uri.getScheme().startsWith("http") && !"127.0.0.1".equals(uri.getHost())
                        && !"localhost".equals(uri.getHost());
                return Collections.singletonList(web ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private static void startSites() {
        Thread answer = new Thread(() -> {
            while (true) {
                try (Socket socket = sites.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String head = "";
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        head += line + "\n";
                    }
                    int code = head.contains("youtube") ? 200 : head.contains("twitter") ? 204
                            : head.contains("facebook") ? 301 : 404;
                    socket.getOutputStream().write(("HTTP/1.1 " + code + " X\r\nContent-Length: 0\r\n"
                            + "Location: https://www.facebook.com/\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // next request
                }
            }
        });
        answer.setDaemon(true);
        answer.start();
    }

    /** A free port on 127.0.0.1 where nothing listens. */
    public static int deadPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The node list JSON: two free nodes and one VIP node on the given port. */
    public static String nodes(int port) {
        return "[{\"name\":\"us-1\",\"country\":\"US\",\"area\":\"New York\",\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"vip\":false},{\"name\":\"de-1\",\"country\":\"DE\",\"area\":\"Frankfurt\",\"host\":\"127.0.0.1\",\"port\":"
                + port + ",\"vip\":false},{\"name\":\"us-vip\",\"country\":\"US\",\"area\":\"Netflix\",\"host\":\"127.0.0.1\",\"port\":"
                + port + ",\"vip\":true}]";
    }

    /** Writes the server list the app loads and points the list source (a setting) at it. */
    public static void serverList(Context context, String json) throws IOException {
        File file = new File(context.getFilesDir(), "test_servers.json");
        write(file, json);
        context.getSharedPreferences("vpn.prefs", Context.MODE_PRIVATE).edit()
                .putString("server_list_url", file.toURI().toString()).commit();
    }

    /** Billing answers paid: the billing stand-in's confirmed purchase, set by test code alone. */
    public static void paid() {
        try {
            java.lang.reflect.Field sku = co.allconnected.lib.vip.billing.BillingAgent.class.getDeclaredField("paidSku");
            sku.setAccessible(true);
            sku.set(null, "vip_test");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a config that the remote-config stand-in reads from the files dir. */
    public static void config(Context context, String key, String json) throws IOException {
        write(new File(context.getFilesDir(), key + ".json"), json);
    }

    private static void write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An HTTP server on 127.0.0.1 answering every path under {@code path} with {@code body}. */
    public static HttpServer http(String path, final byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper in short steps, with real time passing, until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
