package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.net.NetworkChecker;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.SpeedtestActivity;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.view.PanelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

import usa.vpn.unblock.proxy.usa.R;

/** J6 speed test and J7 diagnose, started as the user starts them, with their error paths. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDiagnoseJobsTest {
    /**
     * JUnit makes a new instance for each test, so this is the application of the current test's
     * Robolectric environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void speedTestFromHome() throws Exception {
        // slowBody streams at a steady rate, so a run has progress that can be measured and
        // cancelled.
        HttpServer speed = server(SpeedDiagnoseJobsTest::slowBody);
        // Copy-on-write because the server's handler threads add bodies while the test thread
        // reads them.
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer upload = recorder(posts);
        // commit writes synchronously, so the URLs are in place before any activity reads them.
        prefs().edit().putString("speed_test_url", url(speed)).putString("upload_url", url(upload)).commit();
        File dat = new File(app.getFilesDir(), "speedtest_result.dat");
        // Seeded with one old record, so the upload at home start can be seen.
        Files.write(dat.toPath(), "[{\"test_result\":\"old\"}]".getBytes(StandardCharsets.UTF_8));

        // home start uploads the saved record and clears the file; the entry opens the speed test
        ActivityController<MainActivity> home = homeScreen();
        // Waits for exactly one upload and for the file to be reset to an empty array.
        Peers.idleUntil(() -> posts.size() == 1 && "[]".equals(read(dat)), 5000);
        assertTrue(posts.get(0).contains("old"));
        home.get().findViewById(R.id.layout_main_network).performClick();
        // Started activities are recorded on the application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SpeedtestActivity.class.getName(), intent.getComponent().getClassName());
        home.pause().stop().destroy();
        ActivityController<SpeedtestActivity> screen = Robolectric.buildActivity(SpeedtestActivity.class, intent).setup();
        SpeedtestActivity a = screen.get();
        TextView button = a.findViewById(R.id.tv_start_speed_test);
        ProgressBar bar = a.findViewById(R.id.progressbar_test);
        TextView avg = a.findViewById(R.id.tv_avg_speed);

        // Cancel stops a run: no result, no record
        button.performClick();
        assertEquals(a.getString(android.R.string.cancel), button.getText().toString());
        // Waits for progress above 0 so the Cancel tap below hits a download that is running.
        Peers.idleUntil(() -> bar.getProgress() > 0, 5000);
        button.performClick();
        assertEquals(a.getString(R.string.text_quick_test), button.getText().toString());
        assertFalse(bar.isShown());
        // A second of real time passes after Cancel, and the average must stay hidden, so the
        // cancelled run never reports a result late.
        long later = System.currentTimeMillis() + 1000;
        Peers.idleUntil(() -> System.currentTimeMillis() > later, 3000);
        assertFalse(avg.isShown());

        // a full run: progress, gauge and traffic text move, then average, label and icon
        float[] seen = new float[2];
        // The gauge value is read from PanelView's private field speed by reflection.
        Field gauge = PanelView.class.getDeclaredField("speed");
        gauge.setAccessible(true);
        button.performClick();
        // Idles in 20 ms steps, close to real time, until the average shows, for at most 20000 ms,
        // sampling after each step.
        pump(avg::isShown, () -> 20, 20000, () -> {
            seen[0] = Math.max(seen[0], bar.getProgress());
            try {
                seen[1] = Math.max(seen[1], gauge.getFloat(a.findViewById(R.id.view_speed_panel)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(seen[0] > 50 && seen[1] > 0);
        assertTrue(((TextView) a.findViewById(R.id.tv_download_speed)).getText().toString().endsWith("/s"));
        String average = avg.getText().toString();
        // Digits and dots followed by KB/s, such as 238.4KB/s.
        assertTrue(average, average.matches("[\\d.]+KB/s"));
        // the server sends about 240 KB/s: the "Normal" band
        assertEquals("Normal", ((TextView) a.findViewById(R.id.tv_speed_result_desc)).getText().toString());
        assertEquals(R.drawable.ic_directions_bike_green_24dp, drawableId(a.findViewById(R.id.iv_speed_result_desc)));
        assertFalse(bar.isShown());
        assertEquals(a.getString(R.string.text_advanced_test), button.getText().toString());

        // the run is saved
        Peers.idleUntil(() -> records(dat) == 1, 10000);
        // The old record was cleared when it was uploaded, so the new run is the file's only entry
        // and its text matches the shown average.
        JSONObject record = new JSONArray(read(dat)).getJSONObject(0);
        assertTrue(record.getBoolean("is_success"));
        assertEquals(average, record.getString("test_result"));

        // with the shipped house ad the button opens the advanced test ad
        button.performClick();
        Intent ad = shadowOf(app).getNextStartedActivity();
        assertEquals(HouseAdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("speedtest", ad.getStringExtra("scene"));
        assertEquals(a.getString(R.string.text_quick_test), button.getText().toString());
        // after another run, back on the screen with no house ad left: the quick test is offered
        button.performClick();
        Peers.idleUntil(() -> a.getString(R.string.text_advanced_test).equals(button.getText().toString()), 20000);
        screen.pause().stop();
        Peers.config(app, "house_ads", "{}");
        screen.restart().start().resume();
        assertEquals(a.getString(R.string.text_quick_test), button.getText().toString());
        screen.pause().stop().destroy();
        speed.stop(0);
        upload.stop(0);
    }

    @Test
    public void speedTestErrorPaths() throws Exception {
        // Counts requests across the server's handler threads.
        AtomicInteger hits = new AtomicInteger();
        HttpServer failing = server(ex -> {
            hits.incrementAndGet();
            // Status 500 with length -1, so no body is sent.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        prefs().edit().putString("speed_test_url", url(failing)).commit();
        // Built with no intent, so the screen is opened directly and not from home.
        ActivityController<SpeedtestActivity> screen = Robolectric.buildActivity(SpeedtestActivity.class).setup();
        SpeedtestActivity a = screen.get();
        TextView button = a.findViewById(R.id.tv_start_speed_test);
        String quick = a.getString(R.string.text_quick_test);

        // five failed downloads go on, the sixth ends the run (no main-looper time passes)
        button.performClick();
        // idle() runs only tasks already due without moving the fake clock, so the retries below
        // depend on real time alone.
        shadowOf(Looper.getMainLooper()).idle();
        waitReal(() -> hits.get() >= 5);
        shadowOf(Looper.getMainLooper()).idle();
        // After five failures the run still goes on: the label is still Cancel and no toast has
        // been shown.
        assertEquals(a.getString(android.R.string.cancel), button.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        waitReal(() -> hits.get() >= 6);
        shadowOf(Looper.getMainLooper()).idle();
        // The sixth failure ends the run with the network error toast and the quick-test label.
        assertEquals(a.getString(R.string.text_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(quick, button.getText().toString());
        File dat = new File(app.getFilesDir(), "speedtest_result.dat");
        // The failed run is saved too, with is_success false.
        Peers.idleUntil(() -> records(dat) == 1, 10000);
        assertFalse(new JSONArray(read(dat)).getJSONObject(0).getBoolean("is_success"));
        failing.stop(0);

        // no network: the dialog offers Wi-Fi and mobile settings
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network infos are kept so they can be restored after the no-network case.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        android.net.NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null active network makes the screen see no connection, so a tap opens the dialog
        // instead of a run.
        shadowOf(cm).setActiveNetworkInfo(null);
        button.performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.text_network_error),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Positive opens Wi-Fi settings; negative, tried on the next tap, opens wireless settings.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(quick, button.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi); // cleared with the active one

        // a server that never answers, VPN on: after 5 s without progress the error dialog
        // disconnects and opens the server list
        ShadowVpnService.setPrepareResult(null);
        Peers.idleUntil(() -> VpnManager.getInstance().isReady(), 10000);
        VpnManager.getInstance().connect();
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10000);
        prefs().edit().putString("speed_test_url", "http://127.0.0.1:" + Peers.nodePort() + "/speedtest").commit();
        button.performClick();
        // 4500 ms is still under the 5 s limit, so the run is going on; 600 ms more makes 5100 and
        // passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(a.getString(android.R.string.cancel), button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // Must be a new dialog, not the earlier network offer.
        assertTrue(error != offer && error.isShowing());
        assertEquals(quick, button.getText().toString());
        // Its positive button disconnects, starts NetworkActivity and finishes the screen.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VpnManager.getInstance().isConnected());
        assertEquals(NetworkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // the record of the run names the connected node
        Peers.idleUntil(() -> records(dat) == 2, 10000);
        assertEquals(" 127.0.0.1 " + Peers.nodePort(), new JSONArray(read(dat)).getJSONObject(1).getString("server"));
        screen.pause().stop().destroy();
    }

    @Test
    public void diagnoseFromMenu() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // the first download fails before the speed test step: that error does not end the steps
        AtomicInteger hits = new AtomicInteger();
        HttpServer speed = server(ex -> {
            // getAndIncrement returns the old count, so only request 0 gets a 500 and every later
            // request gets the slow body.
            if (hits.getAndIncrement() > 0) {
                slowBody(ex);
                return;
            }
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        prefs().edit().putString("speed_test_url", url(speed)).commit();
        ActivityController<MainActivity> home = homeScreen();
        home.get().findViewById(R.id.menu_diagnose_tv).performClick();
        // 300 ms lets the delayed start of the diagnose screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnDiagnoseActivity.class.getName(), intent.getComponent().getClassName());
        home.pause().stop().destroy();
        // the progress animators would otherwise carry the looper clock to their end at once
        android.animation.ValueAnimator.setDurationScale(0f);
        ActivityController<VpnDiagnoseActivity> screen = Robolectric.buildActivity(VpnDiagnoseActivity.class, intent).setup();
        VpnDiagnoseActivity a = screen.get();

        // Back while diagnosing asks first; Cancel stays
        a.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.stop_vpn_diagnose),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel closes the dialog and keeps the screen.
        assertFalse(confirm.isShowing() || a.isFinishing());

        // the timed steps, faster until the VPN is up, then in real time for the speed test
        TextView item = a.findViewById(R.id.diagnoseItemTV);
        String good = a.getString(R.string.good);
        List<String> steps = new ArrayList<>();
        // Steps of 250 ms of fake time per 20 ms of real time until connected, then 20 ms steps,
        // so fake and real time roughly match during the speed test; at most 40000 ms.
        pump(() -> good.equals(item.getText().toString()), () -> VpnManager.getInstance().isConnected() ? 20 : 250,
                40000, () -> {
                    String text = item.getText().toString();
                    // Adds a text only when it differs from the last one kept, so repeated samples
                    // collapse to one step.
                    if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(text)) {
                        steps.add(text);
                    }
                });
        List<String> expected = Arrays.asList(a.getString(R.string.checking_network), a.getString(R.string.checking_dns),
                a.getString(R.string.checking_connection), a.getString(R.string.checking_security),
                a.getString(R.string.checking_vpn_test), good);
        // Compares from the first checking_network onward, ignoring any texts shown before it.
        assertEquals(expected, steps.subList(steps.indexOf(expected.get(0)), steps.size()));
        assertTrue(VpnManager.getInstance().isConnected());

        // Report sends once; leaving sends no second one
        TextView report = a.findViewById(R.id.reportBtn);
        report.performClick();
        // 2100 ms of fake time for the report to be sent and the button to change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(a.getString(R.string.reported), report.getText().toString());
        assertFalse(report.isEnabled());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        screen.pause().stop().destroy();
        List<String> reports = new ArrayList<>();
        // ShadowLog keeps log output; each AcLib line with the diagnose report event counts as one
        // report sent.
        for (ShadowLog.LogItem item2 : ShadowLog.getLogsForTag("AcLib")) {
            if (item2.msg.contains("stat_4_7_0_diagnose_report")) {
                reports.add(item2.msg);
            }
        }
        assertEquals(1, reports.size());
        // The report must show the VPN connected and a measured speed.
        assertTrue(reports.get(0), reports.get(0).contains("vpn_connected=true") && !reports.get(0).contains("speed=none"));
        VpnManager.getInstance().disconnect();
        speed.stop(0);
    }

    @Test
    public void diagnoseWithoutReachableNodeEndsInError() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Waits for readiness and for no checker run in flight, so the forced refresh below does
        // not overlap another run.
        Peers.idleUntil(() -> VpnManager.getInstance().isReady() && !NetworkChecker.isRunning(), 10000);
        // Only nodes at a dead port are listed, and the forced refresh runs synchronously on the
        // test thread.
        Peers.serverList(app, Peers.nodes(Peers.deadPort()));
        new NetworkChecker(app).forceRefresh(true).run();
        shadowOf(Looper.getMainLooper()).idle();
        android.animation.ValueAnimator.setDurationScale(0f);
        ActivityController<VpnDiagnoseActivity> screen = Robolectric.buildActivity(VpnDiagnoseActivity.class).setup();
        VpnDiagnoseActivity a = screen.get();
        TextView item = a.findViewById(R.id.diagnoseItemTV);
        // Steps of 500 ms until the connection error shows, for at most 20000 ms, without
        // sampling.
        pump(() -> a.getString(R.string.connection_error).equals(item.getText().toString()), () -> 500, 20000, null);
        assertFalse(VpnManager.getInstance().isConnected());
        for (int id : new int[]{R.id.connectionImg, R.id.securityImg, R.id.vpnTestImg}) {
            assertEquals(R.drawable.ic_diagnose_error, drawableId(a.findViewById(id)));
        }
        // After the error the report button stays enabled.
        assertTrue(a.findViewById(R.id.reportBtn).isEnabled());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        screen.pause().stop().destroy();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("vpn.prefs", Context.MODE_PRIVATE);
    }

    // home screen without the auto-connect that would follow the splash
    private ActivityController<MainActivity> homeScreen() {
        // Turns auto-connect off in app_settings before creating the activity, with commit so it
        // is written first.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_connect_on_app_start", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static int drawableId(ImageView view) {
        // The resource id the drawable was inflated from, as recorded by its shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // the number of saved records, -1 while the file is missing or being written
    static int records(File file) {
        // Returns -1 if the file is missing or holds partial JSON, so a poll simply tries again.
        try {
            return new JSONArray(read(file)).length();
        } catch (Exception e) {
            return -1;
        }
    }

    static String url(HttpServer server) {
        // The handler is mounted on the root path, so the /speedtest path matches it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/speedtest";
    }

    static HttpServer server(HttpHandler handler) throws Exception {
        // Port 0 lets the system choose a free port; backlog 0 asks for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        // A cached pool gives each request its own thread, so a slow body does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Records the body of every request. */
    static HttpServer recorder(List<String> bodies) throws Exception {
        return server(ex -> {
            try (java.util.Scanner in = new java.util.Scanner(ex.getRequestBody(), "UTF-8")) {
                // The \A delimiter reads the whole body as one token; an empty body is stored as
                // an empty string.
                bodies.add(in.useDelimiter("\\A").hasNext() ? in.next() : "");
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
    }

    // 12 KB every 50 ms (about 240 KB/s) until the client leaves
    private static void slowBody(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
        // A fixed length of 64L << 20 bytes is announced; the loop writes at most 2000 chunks of
        // 12288 bytes, about 100 s at 50 ms each, and a client that leaves makes write throw an
        // IOException that ends the handler.
        ex.sendResponseHeaders(200, 64L << 20);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < 2000; i++) {
                out.write(new byte[12 * 1024]);
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Waits in real time without running the main looper, then lets posted work settle briefly. */
    private static void waitReal(Callable<Boolean> condition) throws Exception {
        // A 15 s real-time deadline; the main looper never runs while waiting.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // 400 ms of real time lets results from the app's worker threads be posted before the
        // caller idles the looper.
        Thread.sleep(400);
    }

    /** Idles the main looper in steps of step() ms, 20 ms of real time each, sampling, until done. */
    private static void pump(Callable<Boolean> done, LongSupplier step, long timeoutMs, Runnable sample)
            throws Exception {
        // Real-time deadline, checked before each step.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            assertTrue("condition not reached in " + timeoutMs + " ms", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // step is read on every turn, so a caller can change the pace mid-wait, as
            // diagnoseFromMenu does once the VPN connects.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step.getAsLong()));
            if (sample != null) {
                sample.run();
            }
        }
    }
}
