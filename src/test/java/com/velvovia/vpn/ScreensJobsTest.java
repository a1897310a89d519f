/*
 * Robolectric tests that drive the settings, about, share, privacy policy and VIP screens the way
 * a user would, then check stored preferences, started intents, dialogs, toasts and logs. Screens
 * are built with Robolectric.buildActivity, and each navigation step is confirmed by pulling the
 * next matching intent from the application's started-activity queue. idle moves the paused main
 * looper's clock without real time passing, while connect waits in real time through
 * Peers.idleUntil, because the VPN connects on background threads to the local node from Peers.
 * Tests that connect disconnect again before they end.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.common.VpnSettings;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.stat.json.JsonParser;
import co.allconnected.lib.vip.activity.VipMainActivity;

import com.velvovia.vpn.app.AboutActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.PrivacyPolicyActivity;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.SettingsStore;
import com.velvovia.vpn.helper.WifiChangeNotifier;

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
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import usa.vpn.unblock.proxy.usa.R;

/** J8-J12 and J24: settings, about, developer override, share, privacy policy, VIP page. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    /**
     * The Robolectric application: started() reads its queue of started activities and vpnPrefs()
     * reads its preferences, so every helper sees the same app state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the paused main looper by ms and runs the tasks that fall due, with no real
     * sleeping; work on other threads does not get to finish in this time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next started activity of the given class (others started meanwhile are skipped). */
    private Intent started(Class<? extends Activity> type) {
        // Each intent polled here leaves the queue for good, so one skipped on the way cannot be
        // found by a later started() call; for example, a queue of [a market ACTION_VIEW intent,
        // AboutActivity] loses the market intent when started(AboutActivity.class) runs.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents have a null component and are skipped rather than compared.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Reached when the queue runs dry without a match, which fails the test at the step that
        // expected the screen to open.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and its listeners are attached.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a drawer item on the home screen; returns what it started. */
    private Intent fromDrawer(MainActivity main, int item, Class<? extends Activity> type) {
        main.findViewById(item).performClick();
        // Runs tasks posted with delays of up to 250 ms, so a start that the drawer posts instead
        // of making at once still reaches the queue before started() reads it.
        idle(250);
        return started(type);
    }

    private AboutActivity about() {
        // Reaches the about screen through the settings row, so the settings screen's click
        // handler is part of every path that uses this helper.
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        settings.findViewById(R.id.textview_about_us).performClick();
        return open(AboutActivity.class, started(AboutActivity.class));
    }

    private static void tapIcon(AboutActivity about, int times) {
        // The tests show that five taps open no dialog and the sixth opens the developer dialog.
        for (int i = 0; i < times; i++) {
            about.findViewById(R.id.imageViewAppIcon).performClick();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private SharedPreferences vpnPrefs() {
        return app.getSharedPreferences("vpn.prefs", Context.MODE_PRIVATE);
    }

    private static void connect(VpnNode node) throws Exception {
        // A null prepare result makes VpnService.prepare report that consent is already granted,
        // so no consent screen interrupts connect().
        ShadowVpnService.setPrepareResult(null);
        VpnManager.getInstance().connect(node);
        // The connection completes off the main thread, so this waits in real time, for up to 10
        // s, until the manager reports connected.
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10000);
    }

    private static VpnNode node(String host, int port) {
        // The JSON has no vip field, and its host and port are the only parts the tests vary.
        return JsonParser.parse("{\"name\":\"x\",\"country\":\"US\",\"host\":\"" + host + "\",\"port\":" + port + "}",
                VpnNode.class);
    }

    @Test
    public void j8SettingsRestoreAndStoreSwitches() throws Exception {
        SettingsStore store = SettingsStore.getInstance();
        // Stored values are set opposite to the switch defaults, so the checks below prove that
        // the screen reads back what was stored.
        store.setAutoConnectOnBoot(true);
        store.setAutoConnectOnVpnStart(false);
        VpnSettings.getInstance().setShowNotification(false);
        SettingActivity settings = open(SettingActivity.class,
                fromDrawer(home(), R.id.menu_setting_tv, SettingActivity.class));
        SwitchCompat boot = settings.findViewById(R.id.connect_android_starts_btn);
        SwitchCompat appStart = settings.findViewById(R.id.connect_vpn_starts_btn);
        SwitchCompat notify = settings.findViewById(R.id.switchNotification);
        assertTrue(boot.isChecked());
        assertFalse(appStart.isChecked());
        assertFalse(notify.isChecked());

        // Each click flips a switch, and the assertions after the clicks show that every flip is
        // written straight to its store.
        boot.performClick();
        appStart.performClick();
        notify.performClick();
        assertFalse(store.isAutoConnectOnBoot());
        assertTrue(store.isAutoConnectOnVpnStart(false));
        assertTrue(VpnSettings.getInstance().isShowNotification(false));

        // a Wi-Fi notice is up while connected; notifications off cancels it
        connect(node("127.0.0.1", Peers.nodePort()));
        WifiChangeNotifier.getInstance(app).showWifiChangedNotification();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Wi-Fi notice uses notification id 1; switching notifications off while connected
        // must cancel it, not only stop later notices.
        assertNotNull(shadowOf(nm).getNotification(1));
        notify.performClick();
        assertNull(shadowOf(nm).getNotification(1));
        assertFalse(VpnSettings.getInstance().isShowNotification(true));

        VpnManager.getInstance().disconnect();
        settings.findViewById(R.id.textview_about_us).performClick();
        started(AboutActivity.class);
    }

    /**
     * Covers the version label, the store link built from the package name, the privacy link, and
     * the sixth-tap threshold of the hidden dialog.
     */
    @Test
    public void j9AboutVersionStorePrivacyAndHiddenDialog() {
        AboutActivity about = about();
        assertEquals("V 1.0", ((TextView) about.findViewById(R.id.textViewCurrentVersion)).getText().toString());

        about.findViewById(R.id.textViewVersion).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        started(PrivacyPolicyActivity.class);

        tapIcon(about, 5);
        // No dialog has been shown in this test yet, so null proves that five taps are not enough.
        assertNull(ShadowDialog.getLatestDialog());
        tapIcon(about, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.editTextIp));
    }

    @Test
    public void j10DeveloperOverrideIsSavedAndUsedByTheVpn() throws Exception {
        // With no override stored, the dialog is filled from the last used endpoint, the last_*
        // keys, written here.
        vpnPrefs().edit().putString("last_ip", "127.0.0.9").putInt("last_port", 443)
                .putString("last_proto", "udp").putString("last_key", "k1").commit();
        AboutActivity about = about();
        tapIcon(about, 6);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.9", text(dialog, R.id.editTextIp));
        assertEquals("443", text(dialog, R.id.editTextPort));
        assertEquals("k1", text(dialog, R.id.editTextKey));
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonUdp)).isChecked());
        // The user id and virtual id lines end with ":" and the id, so only the suffix is
        // compared.
        assertTrue(text(dialog, R.id.textViewUserId).endsWith(":" + VpnData.user.userId));
        assertTrue(text(dialog, R.id.textViewUid).endsWith(":" + VpnData.user.virtualId));

        int port = Peers.nodePort();
        ((TextView) dialog.findViewById(R.id.editTextIp)).setText("127.0.0.1");
        ((TextView) dialog.findViewById(R.id.editTextPort)).setText(String.valueOf(port));
        ((TextView) dialog.findViewById(R.id.editTextKey)).setText("dev");
        dialog.findViewById(R.id.radioButtonTcp).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives any work the save posts to the main looper a chance to run before the preferences
        // are read.
        idle(10);
        SharedPreferences prefs = vpnPrefs();
        assertEquals("127.0.0.1", prefs.getString("ip", null));
        assertEquals(port, prefs.getInt("port", 0));
        assertEquals("tcp", prefs.getString("proto", null));
        assertEquals("dev", prefs.getString("key", null));

        // a node that cannot connect (a host that fails without a lookup, a dead port): only the
        // override endpoint can
        connect(node("[no-node]", Peers.deadPort()));
        // After the connect, the last_* keys hold the override's port and key instead of the
        // unreachable node's, which shows that the override endpoint was the one used and
        // recorded.
        assertEquals(port, prefs.getInt("last_port", 0));
        assertEquals("dev", prefs.getString("last_key", null));
        VpnManager.getInstance().disconnect();
    }

    @Test
    public void j11ShareRowsTargetsAndBonus() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Only WhatsApp is installed, so the share rows for Messenger and Facebook must be hidden
        // while the WhatsApp row shows.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class,
                fromDrawer(home(), R.id.menu_invite_layout, ShareActivity.class)).setup();
        ShareActivity share = controller.get();
        assertEquals(View.GONE, share.findViewById(R.id.tv_messenger_share).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.tv_facebook_share).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.tv_whatsapp_share).getVisibility());

        share.findViewById(R.id.tv_bluetooth_share).performClick();
        Intent bluetooth = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, bluetooth.getAction());
        assertEquals("com.android.bluetooth", bluetooth.getPackage());
        // The Bluetooth share sends the app's own APK file, taken from its sourceDir.
        assertEquals(Uri.fromFile(new File(share.getApplicationInfo().sourceDir)),
                bluetooth.getParcelableExtra(Intent.EXTRA_STREAM));

        String link = AppUtils.getPlayStoreUrl(app);
        share.findViewById(R.id.tv_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.share_copy_link_toast), ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.tv_more_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The More button wraps an ACTION_SEND intent, carrying the Play Store link in its text,
        // inside a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        // Two background and foreground cycles after shares yield exactly one bonus request, so
        // the request fires on the first return only.
        controller.pause().stop().start().resume();
        controller.pause().stop().start().resume();
        assertEquals(1, bonusLogs());
    }

    private static int bonusLogs() {
        int count = 0;
        // Counts the lines logged under the AcLib tag that contain both the share stat key and
        // request_bonus.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AcLib")) {
            if (item.msg.contains("stat_4_2_0_share") && item.msg.contains("request_bonus")) count++;
        }
        return count;
    }

    @Test
    public void j12PrivacyPolicyLoadsAndKeepsLinks() {
        AboutActivity about = about();
        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        PrivacyPolicyActivity policy = open(PrivacyPolicyActivity.class, started(PrivacyPolicyActivity.class));
        WebView web = policy.findViewById(R.id.privacy_policy_webview);
        ShadowWebView shadow = shadowOf(web);
        // The policy page loads with ?m=1 added, and a link tapped on it is loaded in the same
        // WebView, with true returned to stop the default handling.
        assertEquals("http://app-docs.example/privacy-policy.html?m=1", shadow.getLastLoadedUrl());
        String next = "http://app-docs.example/terms.html";
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, next));
        assertEquals(next, shadow.getLastLoadedUrl());
    }

    @Test
    public void j24VipPageFromEveryEntryAndPurchaseStaysUnpaid() throws Exception {
        MainActivity main = home();
        // The "from" extra records the entry point: menu, homepage or servers.
        Intent menu = fromDrawer(main, R.id.menu_vip_tv, VipMainActivity.class);
        assertEquals("menu", menu.getStringExtra("from"));
        main.findViewById(R.id.layout_main_vip).performClick();
        assertEquals("homepage", started(VipMainActivity.class).getStringExtra("from"));

        // The server list fills in only once the manager is ready, so the VIP row search below
        // waits for that in real time.
        Peers.idleUntil(() -> VpnManager.getInstance().isReady(), 10000);
        main.findViewById(R.id.layout_main_server).performClick();
        NetworkActivity network = open(NetworkActivity.class, started(NetworkActivity.class));
        idle(100);
        assertTrue(clickVipRow(network.getWindow().getDecorView()));
        assertEquals("servers", started(VipMainActivity.class).getStringExtra("from"));
        network.findViewById(R.id.server_try_free_tv).performClick();
        assertEquals("Purchase is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(VpnData.isVip());

        VipMainActivity vip = open(VipMainActivity.class, menu);
        // Cleared so that the check below cannot pass on the toast left by the server screen.
        ShadowToast.reset();
        clickButton(vip.getWindow().getDecorView());
        assertEquals("Purchase is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(VpnData.isVip());
    }

    // rules

    @Test
    public void devOverrideStoredWinsAndEmptyIpClears() {
        // Stored override keys and last_* keys are both present, so the dialog must prefer the
        // stored override, the ip/port/proto/key values.
        vpnPrefs().edit().putString("ip", "127.0.0.7").putInt("port", 1194).putString("proto", "tcp")
                .putString("key", "s").putString("last_ip", "127.0.0.9").putInt("last_port", 443)
                .putString("last_proto", "udp").putString("last_key", "k1").commit();
        AboutActivity about = about();
        tapIcon(about, 6);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.7", text(dialog, R.id.editTextIp));
        assertEquals("1194", text(dialog, R.id.editTextPort));
        assertEquals("s", text(dialog, R.id.editTextKey));
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonTcp)).isChecked());
        // A back press leaves the dialog open, so it closes only through its buttons.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        ((TextView) dialog.findViewById(R.id.editTextIp)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        SharedPreferences prefs = vpnPrefs();
        for (String key : new String[]{"ip", "port", "proto", "key"}) {
            assertFalse(key, prefs.contains(key));
        }
        tapIcon(about, 1);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.9", text(dialog, R.id.editTextIp));
        assertEquals("443", text(dialog, R.id.editTextPort));
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonUdp)).isChecked());
    }

    @Test
    public void returningToAboutOrShareResetsTheirCounts() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        tapIcon(about.get(), 5);
        // Returning to the screen resets the tap count, so ten taps split across the return, five
        // before and five after, never reach six.
        about.pause().stop().start().resume();
        tapIcon(about.get(), 5);
        assertNull(ShadowDialog.getLatestDialog());

        // no share tapped: leaving and coming back asks for no bonus
        ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class).setup();
        // A return with no share tapped must log no bonus request at all.
        share.pause().stop().start().resume();
        assertEquals(0, bonusLogs());
    }

    /** Taps the first real VIP server row of the server lists. */
    private static boolean clickVipRow(View view) {
        // Searches depth first through every ListView under the view and clicks the first VpnNode
        // row that is VIP and has a host, so list entries without a host are passed over.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof VpnNode && ((VpnNode) item).isVip() && ((VpnNode) item).getHost() != null) {
                    // performItemClick goes through the list's OnItemClickListener, the same path
                    // that a user's tap on the row takes.
                    list.performItemClick(null, i, 0);
                    return true;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickVipRow(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static boolean clickButton(View view) {
        // Taps the first Button found depth first and stops, so the button taken depends on the
        // order of the view tree; false means no Button exists under the view.
        if (view instanceof Button) {
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickButton(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
