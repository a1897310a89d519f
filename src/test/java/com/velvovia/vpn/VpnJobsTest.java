/*
 * Drives four user journeys through MainActivity with clicks, activity results and simulated time:
 * connect with consent, disconnect from the dialog screen, connect timeouts with their retry
 * dialog tiers, and picking a server. setUp pauses Choreographer frames and sends every proxied
 * request to a local HTTP server; tearDown restores both, stops the server and destroys registered
 * screens. The tests set and read counters in the "app_settings" preferences and read connection
 * state from the VpnManager singleton. Started activities are taken from the application's queue
 * by class and built by hand with their intents.
 */
package com.velvovia.vpn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.fb.activity.ACFeedbackActivity;
import co.allconnected.lib.net.NetworkChecker;

import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.DisconnectActivity;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.data.ServerHolder;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import usa.vpn.unblock.proxy.usa.R;

/** J2-J5, each started the way the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preferences whose counters and choices the tests seed before home() and assert afterwards.
     */
    private final SharedPreferences settings = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    /**
     * Controllers added here are taken through pause, stop and destroy in tearDown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Captured when the test instance is built, before setUp replaces the default, so tearDown can
     * put it back.
     */
    private final ProxySelector savedProxy = ProxySelector.getDefault();
    private HttpServer web;

    @Before
    public void setUp() throws Exception {
        // frames follow the clock instead of pushing it (else any idle runs the 20 s sweep out)
        ShadowChoreographer.setPaused(true);
        // the site scan's requests go to a local server, not out
        web = Peers.http("/", new byte[0]);
        // Every URI, whatever its host, gets the same HTTP proxy at the local server's address.
        final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, web.getAddress()));
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) { return proxy; }
            // Failed proxy connections are ignored; no fallback is offered.
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
    }

    @After
    public void tearDown() {
        ShadowChoreographer.setPaused(false);
        // Registered screens end before the proxy and server they may use are restored and
        // stopped.
        destroy(screens);
        ProxySelector.setDefault(savedProxy);
        web.stop(0);
    }

    /** Server lists listen to the library's static receiver: end them with their test. */
    static void destroy(List<ActivityController<?>> controllers) {
        for (ActivityController<?> c : controllers) {
            // Runs each controller through pause, stop and destroy in order.
            c.pause().stop().destroy();
        }
    }

    /** Idles in 16 ms frames (paused frames draw one per step). */
    static void idle(long ms) {
        // Trace for idle(50): steps of 16, 16, 16 and 2 ms; Math.min makes the total exactly ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    /** Home with the list loaded and the splash gone; auto-connect on app start off. */
    private MainActivity home() throws Exception {
        // commit writes synchronously, so the activity built next reads the flag as off.
        settings.edit().putBoolean("auto_connect_on_app_start", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the site scan's probes move the host clock (SystemClock.sleep): let them end first
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scan_container)).getChildAt(0);
        // Waits until the manager is ready, no network check runs and no row shows its progress
        // bar, with 20_000 as the limit passed.
        Peers.idleUntil(() -> VpnManager.getInstance().isReady() && !NetworkChecker.isRunning() && !probing(rows), 20_000);
        View skip = main.findViewById(R.id.splash_skip_progress);
        // Skip is clicked only when the view exists and the home screen still reports busy.
        if (skip != null && main.isBusy()) {
            skip.performClick();
        }
        idle(10_500); // the splash ends, then "scanning" falls back to "tap to connect"
        // The journeys' taps assume a home screen that is no longer busy.
        assertFalse(main.isBusy());
        return main;
    }

    private static boolean probing(ViewGroup rows) {
        // Any visible progress bar on a probed row counts as a probe still running.
        for (int i = 1; i < rows.getChildCount(); i++) { // row 0 is never probed
            if (rows.getChildAt(i).findViewById(R.id.progressbar).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    private static String status(Activity main) {
        return ((TextView) main.findViewById(R.id.connect_status_tv)).getText().toString();
    }

    private static void tap(Activity main) {
        // The 50 ms idle lets the work the click posts run before the caller checks.
        main.findViewById(R.id.connect_shake_layout).performClick();
        idle(50);
    }

    /** The next started activity of the class, skipping others. */
    private Intent started(Class<?> cls) {
        Intent intent;
        // getNextStartedActivity consumes the queue, so intents of other classes skipped here are
        // gone for later calls; null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName c = intent.getComponent();
            if (c != null && c.getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void connected(MainActivity main) throws Exception {
        // After the manager reports connected, another 300 ms lets the status text catch up.
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10_000);
        idle(300);
        assertEquals(main.getString(R.string.check_status_connected), status(main));
    }

    @Test
    public void j2ConnectAsksConsentThenConnectsAndShowsFlag() throws Exception {
        // Nonzero counters, so the test can see a success reset them.
        settings.edit().putInt("connect_fail_times", 3).putInt("retry_count", 4).commit();
        MainActivity main = home();

        // refused while a torrent client runs
        ActivityManager.RunningServiceInfo torrent = new ActivityManager.RunningServiceInfo();
        // A running service from the torrent client's package, returned by the shadowed activity
        // manager.
        torrent.service = new ComponentName("com.utorrent.client", "com.utorrent.client.Svc");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(torrent));
        tap(main);
        assertEquals(main.getString(R.string.error_p2p_running), ShadowToast.getTextOfLatestToast());
        // Cleared so later taps are not refused.
        shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());

        // zh-CN: the notice dialog instead
        Locale saved = Locale.getDefault();
        try {
            // The default locale changes only around this tap; finally restores it even if the tap
            // throws.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            tap(main);
        } finally {
            Locale.setDefault(saved);
        }
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.text_dlg_avoid_msg),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.dismiss();
        // Dismissing the notice leaves the manager not connecting.
        assertFalse(VpnManager.getInstance().isConnecting());

        // consent first, then connecting, connected
        tap(main);
        // The tap opens the system consent screen for a result; nothing connects until that result
        // returns.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertFalse(VpnManager.getInstance().isConnecting());
        // A null prepare result means consent counts as given, so later connects skip the consent
        // screen.
        ShadowVpnService.setPrepareResult(null);
        // RESULT_OK stands for the user accepting consent; the status switches to connecting at
        // once.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.check_status_connecting), status(main));
        connected(main);

        String country = ServerHolder.currentServer.getCountry();
        Activity screen = Robolectric.buildActivity(ConnectedActivity.class, started(ConnectedActivity.class)).setup().get();
        int flag = shadowOf(((ImageView) screen.findViewById(R.id.imageViewFlag)).getDrawable()).getCreatedFromResId();
        // The flag follows the chosen server's country: "US" gives flag_us, any other country
        // flag_de.
        assertEquals("US".equals(country) ? R.drawable.flag_us : R.drawable.flag_de, flag);
        // A success sets the fail and retry counters back to 0 and counts one success.
        assertEquals(0, settings.getInt("connect_fail_times", -1));
        assertEquals(0, settings.getInt("retry_count", -1));
        assertEquals(1, settings.getInt("connect_success_times", -1));
    }

    @Test
    public void j3DisconnectDialogShowsDataAndOnlyItsButtonDisconnects() throws Exception {
        // Consent counts as given up front, so the tap connects without the consent screen.
        ShadowVpnService.setPrepareResult(null);
        // 5 × 1024 × 1024 bytes of balance, expected on the disconnect screen as "5.0MB".
        settings.edit().putLong("traffic_balance", 5L * 1024 * 1024).commit();
        MainActivity main = home();
        // J2's other branch: with no server list yet the tap shows scanning, then connects
        VpnData.cache = null;
        // Clicked without idling, so the status is read before any posted work runs.
        main.findViewById(R.id.connect_shake_layout).performClick();
        assertEquals(main.getString(R.string.check_status_scaning), status(main));
        connected(main);
        tap(main);
        // A tap while connected opens the disconnect screen.
        Intent ask = started(DisconnectActivity.class);

        // The same intent builds three separate screens, one for each way of leaving.
        Activity cancel = Robolectric.buildActivity(DisconnectActivity.class, ask).setup().get();
        assertEquals("5.0MB", ((TextView) cancel.findViewById(R.id.disconnect_data_used_tv)).getText().toString());
        assertTrue(cancel.findViewById(R.id.disconnect_progress_view).isShown());
        cancel.findViewById(R.id.disconnect_cancel_bt).performClick();
        assertTrue(cancel.isFinishing());
        Activity outside = Robolectric.buildActivity(DisconnectActivity.class, ask).setup().get();
        // An outside touch at (-5, -5) also finishes the screen.
        outside.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -5, -5, 0));
        assertTrue(outside.isFinishing());
        idle(500);
        // Neither cancel nor an outside touch disconnected.
        assertTrue(VpnManager.getInstance().isConnected());

        Activity end = Robolectric.buildActivity(DisconnectActivity.class, ask).setup().get();
        end.findViewById(R.id.disconnect_button).performClick();
        assertTrue(end.isFinishing());
        idle(500);
        assertFalse(VpnManager.getInstance().isConnected());
        assertEquals(main.getString(R.string.check_status_touch_to_connect), status(main));
        assertNull(ShadowDialog.getLatestDialog()); // no retry dialog
    }

    /** Lets the 20 s sweep run out; returns the retry dialog it opened. */
    private static AlertDialog timeout() {
        // The sweep must already be running, started by a tap or a retry button.
        assertTrue(VpnManager.getInstance().isConnecting());
        // 21 s runs the clock just past the 20 s sweep.
        idle(21_000);
        assertFalse(VpnManager.getInstance().isConnecting() || VpnManager.getInstance().isConnected());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String text(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        // Null when the button is hidden, so an assertNull checks that the button is not offered.
        return button.getVisibility() == View.VISIBLE ? button.getText().toString() : null;
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(50);
    }

    @Test
    public void j4TimeoutOpensRetryDialogTierByTierAndEachButtonActs() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = home();
        // the nodes stop answering
        Peers.serverList(app, Peers.nodes(Peers.deadPort()));
        // The forced check runs synchronously on the test thread, so the dead list is in place
        // before the tap.
        new NetworkChecker(app).forceRefresh(true).run();
        idle(50);

        tap(main);
        AlertDialog dialog = timeout();
        // Each timeout adds one failure, and the dialog changes tier by tier. The first offers
        // only retry, the second adds a negative button, and the third turns positive into
        // changing server. The fourth offers feedback and the fifth diagnosis as the neutral
        // button.
        assertEquals(1, settings.getInt("connect_fail_times", 0));
        assertEquals(main.getString(R.string.unable_connect_retry), text(dialog, BUTTON_POSITIVE));
        assertNull(text(dialog, BUTTON_NEGATIVE));
        // Retry starts a new connect, so the next timeout() finds it connecting without a tap.
        press(dialog, BUTTON_POSITIVE); // connects again

        dialog = timeout();
        assertEquals(main.getString(R.string.unable_connect_retry), text(dialog, BUTTON_POSITIVE));
        assertEquals("Try Free Net VPN", text(dialog, BUTTON_NEGATIVE));
        press(dialog, BUTTON_NEGATIVE);
        // The negative button opens the house ad screen with scene "retry".
        assertEquals("retry", started(HouseAdActivity.class).getStringExtra("scene"));

        tap(main);
        dialog = timeout();
        assertEquals(main.getString(R.string.unable_connect_change), text(dialog, BUTTON_POSITIVE));
        press(dialog, BUTTON_POSITIVE);
        // Changing server opens the server list with the timeout flag set.
        assertTrue(started(NetworkActivity.class).getBooleanExtra("timeout", false));

        tap(main);
        dialog = timeout();
        assertEquals(main.getString(R.string.unable_connect_feedback), text(dialog, BUTTON_NEUTRAL));
        press(dialog, BUTTON_NEUTRAL);
        // From here on the neutral button carries the action; the positive button is not checked.
        assertNotNull(started(ACFeedbackActivity.class));

        tap(main);
        dialog = timeout();
        assertEquals(main.getString(R.string.diagnose), text(dialog, BUTTON_NEUTRAL));
        press(dialog, BUTTON_NEUTRAL);
        assertNotNull(started(VpnDiagnoseActivity.class));
        // Five timeouts, five failures counted.
        assertEquals(5, settings.getInt("connect_fail_times", 0));
    }

    @Test
    public void j5PickedServerIsSavedAndHomeReconnectsToIt() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = home();
        tap(main);
        connected(main);
        // the list to load names de-1 by another host, a server of its own
        Peers.serverList(app, Peers.nodes(Peers.nodePort())
                .replaceFirst("(\"de-1\".*?\"host\":)\"127.0.0.1\"", "$1\"localhost\""));

        main.findViewById(R.id.layout_main_server).performClick();
        Intent open = started(NetworkActivity.class);
        // Registered so tearDown destroys the server screen along with the test.
        screens.add(Robolectric.buildActivity(NetworkActivity.class, open).setup());
        Activity net = screens.get(0).get();
        idle(500);
        assertEquals(2, ((TabLayout) net.findViewById(R.id.tabLayoutServers)).getTabCount());
        // a refresh while connected asks to disconnect first
        shadowOf(net).clickMenuItem(R.id.menuRefresh);
        // Confirming the dialog disconnects; the 1100 ms idle lets the disconnect and the reload
        // start.
        press((AlertDialog) ShadowDialog.getLatestDialog(), BUTTON_POSITIVE);
        idle(1100);
        assertFalse(VpnManager.getInstance().isConnected());
        // Index 1 is the free list, given the VIP-then-free order that lists returns.
        ListView free = lists(net).get(1);
        // find > 0 because row 0 is the fastest entry; the wait ends once the reloaded list shows
        // de-1 with the new host.
        Peers.idleUntil(() -> find(free, "de-1") > 0
                && "localhost".equals(((VpnNode) free.getAdapter().getItem(find(free, "de-1"))).getHost()), 10_000);
        assertEquals(3, free.getAdapter().getCount()); // fastest + 2 free nodes
        assertEquals(2, lists(net).get(0).getAdapter().getCount()); // fastest + VIP node

        int row = find(free, "de-1");
        // An item click with the row's own view; the screen is then expected to finish with
        // RESULT_OK and store the name under "server_name".
        free.performItemClick(free.getAdapter().getView(row, null, free), row, 0);
        assertTrue(net.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(net).getResultCode());
        assertEquals("de-1", settings.getString("server_name", null));

        // The result goes back to home with the intent home started, which should reconnect to the
        // saved server.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        idle(600);
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10_000);
        assertEquals("de-1", ServerHolder.currentServer.getName());
        // "last_ip" in "vpn.prefs" holds the host of the node connected to, here the replaced one.
        assertEquals("localhost", app.getSharedPreferences("vpn.prefs", Context.MODE_PRIVATE).getString("last_ip", null));
    }

    /** The ListViews on screen, in order (server pages: VIP list, then free list). */
    static List<ListView> lists(Activity activity) {
        List<ListView> found = new ArrayList<>();
        // Each removed group's children are inserted at the front in order, giving a depth-first
        // pre-order walk in layout order; a ListView's own children are not searched.
        List<View> todo = new ArrayList<>(Collections.singletonList(activity.getWindow().getDecorView()));
        while (!todo.isEmpty()) {
            View view = todo.remove(0);
            if (view instanceof ListView) {
                found.add((ListView) view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    todo.add(i, ((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return found;
    }

    /**
     * Returns the first index whose node name matches, or -1 if none; every adapter item must be a
     * VpnNode or the cast throws.
     */
    static int find(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((VpnNode) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }
}
