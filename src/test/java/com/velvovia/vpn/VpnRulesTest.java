/*
 * Robolectric tests of the app's rules behind the retry dialog, the VIP and free server lists, the
 * server picker screen, picking while connected, and the AppUtils country and date helpers.
 * Helpers come from VpnJobsTest (find, idle, lists, press, text, destroy) and Peers (config, paid,
 * serverList, idleUntil). Before each test, frames are paused and the test waits until VpnManager
 * reports servers and no NetworkChecker runs. Every screen built through servers() is kept in
 * screens and torn down after the test. cache() writes VpnData.cache directly, so the adapter
 * cases need no network.
 */
package com.velvovia.vpn;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.velvovia.vpn.VpnJobsTest.find;
import static com.velvovia.vpn.VpnJobsTest.idle;
import static com.velvovia.vpn.VpnJobsTest.lists;
import static com.velvovia.vpn.VpnJobsTest.press;
import static com.velvovia.vpn.VpnJobsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.net.NetworkChecker;
import co.allconnected.lib.stat.json.JsonParser;
import co.allconnected.lib.vip.activity.VipMainActivity;

import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.data.ServerHolder;
import com.velvovia.vpn.dialog.RetryDialog;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.serverlist.ServerListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import usa.vpn.unblock.proxy.usa.R;

/** The rules the connect and server jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own settings file; the tests read counters and flags from it, such as retry_count,
     * timeout_dialog_count, change_count, feedback_count and vip_servers_refreshed.
     */
    private final SharedPreferences settings = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

    /**
     * Controllers for screens built during a test, so freeFrames can destroy them; the plain host
     * activity in the retry test is not added.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void pacedFrames() throws Exception {
        ShadowChoreographer.setPaused(true); // see VpnJobsTest
        // Tests start only once a server list is loaded and no check is running, so list contents
        // and clicks do not race the first measurement.
        Peers.idleUntil(() -> VpnManager.getInstance().isReady() && !NetworkChecker.isRunning(), 10_000);
    }

    @After
    public void freeFrames() {
        // The paused flag is static in ShadowChoreographer, so it is cleared here before the
        // screens are destroyed.
        ShadowChoreographer.setPaused(false);
        VpnJobsTest.destroy(screens);
    }

    /**
     * Builds and sets up a fresh picker screen, lets it idle, and returns the activity of the
     * controller just added to screens.
     */
    private NetworkActivity servers() {
        screens.add(Robolectric.buildActivity(NetworkActivity.class).setup());
        idle(500);
        return (NetworkActivity) screens.get(screens.size() - 1).get();
    }

    /** Sets the measured server list: "name:area:vip:score:signal", host h-name (none for "nohost"). */
    private static void cache(String... nodes) {
        // A new list replaces any earlier one, so only the given nodes exist for the adapter; an
        // area must not contain a colon, since fields are split on it.
        VpnData.cache = new ArrayList<>();
        for (String n : nodes) {
            // Example: "A:Tokyo:true:90:4" gives name A, area Tokyo, vip true, score 90, signal 4
            // and host h-A; every node gets country US.
            String[] f = n.split(":");
            VpnData.cache.add(JsonParser.parse("{name:'" + f[0] + "',country:US,area:'" + f[1] + "',port:1,vip:" + f[2]
                    + ",score:" + f[3] + ",signal:" + f[4] + (f[0].equals("nohost") ? "" : ",host:'h-" + f[0] + "'") + "}",
                    VpnNode.class));
        }
    }

    @Test
    public void retryDialogCountsTimeoutsAndButtonsAndOffersInstalledApp() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        RetryDialog.Listener listener = new RetryDialog.Listener() {
            public void retry(int retried) { calls.add("retry" + retried); }
            public void feedback() { calls.add("feedback"); }
            public void change() { calls.add("change"); }
            public void diagnose() { calls.add("diagnose"); }
        };
        // stored count 2: tier 2, and the count moves on; no house ad, no other-app button
        settings.edit().putInt("retry_count", 2).commit();
        // An empty house_ads config means no house ad, so the negative button is absent.
        Peers.config(app, "house_ads", "{}");
        AlertDialog d = (AlertDialog) RetryDialog.show(host, listener);
        assertNull(text(d, BUTTON_NEGATIVE));
        // The listener gets retry(2), the stored count, recorded as "retry2"; the stored count
        // then becomes 3 and the timeout dialog count 1.
        press(d, BUTTON_POSITIVE);
        assertEquals(3, settings.getInt("retry_count", 0));
        assertEquals(1, settings.getInt("timeout_dialog_count", 0));
        // With the count moved on, the positive button now calls change() instead of retry, which
        // also counts once in change_count.
        press((AlertDialog) RetryDialog.show(host, listener), BUTTON_POSITIVE);
        assertEquals(1, settings.getInt("change_count", 0));

        // tier 4: texts from the country's block (DE), which has no title: no fall back to "all"
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        Peers.config(app, "retry_message", "{\"all\":{\"retry4_text\":\"a\",\"retry4_title\":\"T\"},"
                + "\"DE\":{\"retry4_text\":\"de\"}}");
        d = (AlertDialog) RetryDialog.show(host, listener);
        assertEquals("de", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The title comes from the app string rather than "T" in the "all" block.
        assertEquals(app.getString(R.string.unable_connect_title),
                ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The neutral button calls feedback() and counts it.
        press(d, BUTTON_NEUTRAL);
        assertEquals(1, settings.getInt("feedback_count", 0));
        // Exactly these three listener calls, in this order; diagnose() is never reached by these
        // presses.
        assertEquals(Arrays.asList("retry2", "change", "feedback"), calls);

        // the other app is launched when installed
        assertTrue(new File(app.getFilesDir(), "house_ads.json").delete());
        String pkg = "free.vpn.unblock.proxy.freenetvpn";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity needs a MAIN/LAUNCHER filter, or a launcher query for pkg finds nothing.
        pm.addIntentFilterForActivity(launcher, filter);
        press((AlertDialog) RetryDialog.show(host, listener), BUTTON_NEGATIVE);
        // The negative button started exactly the registered launcher activity of the other app.
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        // a closing screen gets no dialog
        host.finish();
        // After finish() the dialog is refused and show returns null.
        assertNull(RetryDialog.show(host, listener));
    }

    @Test
    public void vipListPutsNetflixFirstAndFastestRowOnTop() {
        // Four VIP nodes and one free one; N2 has score 0 and signal 0.
        cache("A:Tokyo:true:90:4", "N1:US Netflix:true:80:4", "B:Paris:true:70:3", "N2:UK Netflix:true:0:0",
                "F:Berlin:false:60:3");
        ServerListAdapter vip = new ServerListAdapter(app, true);
        vip.refresh();
        // Order traced: the fastest row (no name) first, then the Netflix areas N1 and N2, then A
        // (score 90) before B (70); F is free and left out.
        assertEquals(Arrays.asList(null, "N1", "N2", "A", "B"), names(vip.getServers()));
        VpnNode fastest = vip.getServers().get(0);
        // The fastest row is built, not cached: type 2, VIP, and no country.
        assertTrue(fastest.getType() == 2 && fastest.isVip() && fastest.getCountry() == null);
        // Position 1 is N1, since position 0 is the fastest row; its text uses country US.
        View row = vip.getView(1, null, null);
        assertEquals("VIP United States", ((TextView) row.findViewById(R.id.textViewServer)).getText().toString());

        ServerListAdapter free = new ServerListAdapter(app, false);
        free.refresh();
        // The free list has only its own fastest row plus F.
        assertEquals(Arrays.asList(null, "F"), names(free.getServers()));

        // VIP users: a Netflix node without signal keeps its place
        Peers.paid();
        vip.refresh();
        // For a paid user N2, with no signal, falls behind B while N1 stays first.
        assertEquals(Arrays.asList(null, "N1", "A", "B", "N2"), names(vip.getServers()));
    }

    private static List<String> names(List<VpnNode> list) {
        List<String> names = new ArrayList<>();
        for (VpnNode n : list) {
            // The fastest row's null name is kept, so the lists hold null at index 0.
            names.add(n.getName());
        }
        return names;
    }

    private static boolean emptyShown(ListView list) {
        // The empty layout and the list share the grandparent view; isShown is true only when all
        // ancestors are visible too.
        View page = (View) list.getParent().getParent();
        return page.findViewById(R.id.layoutRefresh).isShown() && !list.isShown();
    }

    @Test
    public void serverPagesEmptyCheckRefreshAndRowClicks() throws Exception {
        // free nodes: one dead, one without a host; a dead VIP node
        cache("dead:X:false:0:0", "nohost:X:false:50:3", "vip0:Y:true:0:0");
        NetworkActivity net = servers();
        ListView vipList = lists(net).get(0);
        ListView freeList = lists(net).get(1);
        // Neither free node yields a usable row here: dead has score 0 and nohost has no host.
        assertTrue(emptyShown(freeList));
        // VIP rows count for a non-VIP user (they lead to the VIP page)
        assertFalse(emptyShown(vipList));
        int vipRow = find(vipList, "vip0");
        vipList.performItemClick(null, vipRow, 0);
        // A non-VIP user tapping a VIP row is sent to the VIP purchase screen.
        assertEquals(VipMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the empty page's refresh reloads the list (us-1 now on a port where nothing listens)
        Peers.serverList(app, Peers.nodes(Peers.nodePort()).replaceFirst("\"port\":\\d+", "\"port\":" + Peers.deadPort()));
        View page = (View) freeList.getParent().getParent();
        page.findViewById(R.id.layoutRefresh).performClick();
        // Index 0 is the fastest row, so de-1 at a positive index means the reloaded list is
        // shown.
        Peers.idleUntil(() -> find(freeList, "de-1") > 0, 10_000);
        assertFalse(emptyShown(freeList));

        // a row with score 0 shows the refresh toast and stays
        freeList.performItemClick(null, find(freeList, "us-1"), 0);
        // us-1 measured no score on the dead port, so tapping it only shows the refresh toast.
        assertEquals(app.getString(R.string.network_notify_refresh), ShadowToast.getTextOfLatestToast());
        assertFalse(net.isFinishing());

        // the fastest row is a usable pick: saved, and the chosen server stays as it was
        VpnNode chosen = ServerHolder.selectedServer;
        freeList.performItemClick(null, 0, 0);
        assertTrue(net.isFinishing());
        assertTrue(ServerHolder.serverChanged);
        // Picking the fastest row finishes the screen and flags a change, but leaves the held
        // server object unchanged.
        assertSame(chosen, ServerHolder.selectedServer);

        // the ad header row at the top of a server list is no server: a tap on it does nothing
        Peers.config(app, "ad_config", "{\"network_server\":" + AdsJobsTest.ad("List") + "}");
        NetworkActivity withAd = servers();
        ListView header = lists(withAd).get(1);
        assertEquals(1, header.getHeaderViewsCount());
        // With one header, position 0 is the ad, not a server row.
        header.performItemClick(null, 0, 0);
        assertFalse(withAd.isFinishing());
    }

    @Test
    public void whileConnectedSameServerIsRefusedAndVipRefreshRunsOnce() throws Exception {
        NetworkActivity first = servers();
        ListView free = lists(first).get(1);
        free.performItemClick(null, find(free, "us-1"), 0);
        assertTrue(first.isFinishing());
        // A null prepare result means VpnService.prepare asks for no consent, so connect goes
        // ahead without onAuthRequired.
        ShadowVpnService.setPrepareResult(null);
        VpnManager.getInstance().connect(null);
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10_000);
        NetworkActivity again = servers();
        free = lists(again).get(1);
        free.performItemClick(null, find(free, "us-1"), 0);
        // The same server while connected is refused with a toast, and the screen stays open.
        assertEquals(app.getString(R.string.networt_same_server), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        // a VIP user's first visit drops the tunnel and reloads the list once
        ServerHolder.serverChanged = false; // the home screen took the pick
        Peers.paid();
        // Built without idle: the check right after shows the first VIP visit drops the tunnel
        // during setup itself.
        screens.add(Robolectric.buildActivity(NetworkActivity.class).setup());
        assertFalse(VpnManager.getInstance().isConnected());
        // The flag in app_settings marks that the VIP reload has run.
        Peers.idleUntil(() -> settings.getBoolean("vip_servers_refreshed", false), 10_000);
        // Cleared above, so true here comes only from this visit's reload.
        assertTrue(ServerHolder.serverChanged);
        VpnManager.getInstance().connect(null);
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10_000);
        servers();
        // A later visit with the flag already set leaves the new connection up, so the reload runs
        // once.
        assertTrue(VpnManager.getInstance().isConnected());
    }

    @Test
    public void flagAndCountryCodeMapping() {
        assertEquals(R.drawable.flag_us, AppUtils.getCountryFlagRes("us"));
        // Codes match either case; null and unknown codes give the default flag.
        assertEquals(R.drawable.flag_ch, AppUtils.getCountryFlagRes("CH"));
        assertEquals(R.drawable.flag_default, AppUtils.getCountryFlagRes(null));
        assertEquals(R.drawable.flag_default, AppUtils.getCountryFlagRes("XX"));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("jp");
        assertEquals("JP", AppUtils.getCountryCode(app));
        shadowOf(tm).setNetworkCountryIso("usa");
        // A three-letter value such as "usa" is not taken as a country code, and a null context
        // also gives "??".
        assertEquals("??", AppUtils.getCountryCode(app));
        assertEquals("??", AppUtils.getCountryCode(null));
    }

    @Test
    public void isSameDayComparesCalendarDays() {
        Calendar c = Calendar.getInstance();
        assertTrue(AppUtils.isSameDay(c.getTimeInMillis()));
        // Midnight today in the default time zone; milliseconds are cleared separately, since
        // set() leaves them.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis();
        assertTrue(AppUtils.isSameDay(midnight));
        // One millisecond before midnight is yesterday.
        assertFalse(AppUtils.isSameDay(midnight - 1));
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // Same day of the month one month back; the month field alone must make it differ.
        assertFalse("same date last month", AppUtils.isSameDay(month.getTimeInMillis()));
        Calendar year = Calendar.getInstance();
        year.add(Calendar.YEAR, -1);
        assertFalse("same date last year", AppUtils.isSameDay(year.getTimeInMillis()));
    }
}
