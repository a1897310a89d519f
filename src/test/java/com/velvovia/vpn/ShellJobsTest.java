/*
 * Robolectric tests that drive MainActivity and the screens it starts as a user would: launching
 * from the launcher intent, skipping or waiting out the splash, pressing Back, tapping drawer
 * items, reading the site scan rows, passing app-link extras, and sending connectivity and boot
 * broadcasts. The private helpers build on each other: launch creates and sets up the activity,
 * home adds waiting for the skip ring, tapping it and waiting for the splash to end, and connect
 * drives VpnManager to ready and then connected with VPN consent pre-granted through
 * ShadowVpnService. With the choreographer paused, fake time moves only when a helper idles the
 * main looper, so each wait idles in fixed steps with a bounded count before it asserts. Results
 * are read from views, the shadows' records of started activities, toasts, notifications and files
 * in the app's files directory.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.common.VpnSettings;
import co.allconnected.lib.fb.activity.ACFeedbackActivity;
import co.allconnected.lib.vip.activity.VipMainActivity;
import co.allconnected.lib.vip.control.VipManager;

import com.velvovia.vpn.app.AuthorityActivity;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.ExitActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.helper.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import usa.vpn.unblock.proxy.usa.R;

/** J1, J13, J17, J19, J20, J21, J22: the app shell (launcher, Back, drawer, scan, links, auto-connect). */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * The Robolectric application, fetched again for each test; it supplies the package manager,
     * system services, broadcasts and the files directory.
     */
    private Application app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // frames follow the clock as on a device; else a running animator (skip ring, scanning)
        // makes every idle run Robolectric's clock on to its end
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Advances the main looper's fake clock by ms and runs every task that falls due in that span;
     * no real time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // splash is already laid out when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private ActivityController<MainActivity> home() {
        // Uses the intent the package manager gives for a launcher tap rather than an explicit
        // component intent, so the start looks the same as it does from the home screen.
        ActivityController<MainActivity> launched = launch(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The ring must be shown before the click below, so the tap lands on a visible view
        // instead of racing the splash.
        untilRing(launched.get());
        launched.get().findViewById(R.id.splash_skip_progress).performClick();
        untilSplashGone(launched.get());
        return launched;
    }

    private static void connect() throws Exception {
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // connect needs no consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Both waits are bounded at 10000, first for readiness and then for the connected state.
        Peers.idleUntil(() -> VpnManager.getInstance().isReady(), 10000);
        VpnManager.getInstance().connect(null);
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10000);
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the view
     * is absent.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null-safe. isShown is true only when the view and every ancestor are visible and attached.
     */
    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    private static void untilRing(MainActivity main) {
        // At most 100 steps of 50 ms, so 5 s of fake time, before the assertion below fails.
        for (int i = 0; i < 100 && !shown(main, R.id.splash_skip_progress); i++) {
            idle(50);
        }
        assertTrue("skip ring", shown(main, R.id.splash_skip_progress));
    }

    // Idles in small steps until the splash is gone; returns the (fake) time it took.
    private static long untilSplashGone(MainActivity main) {
        // uptimeMillis reads Robolectric's fake clock, so the difference counts only idled time,
        // in steps of 50: three loop turns give 150.
        long start = SystemClock.uptimeMillis();
        // At most 200 steps of 50 ms, so 10 s of fake time.
        for (int i = 0; i < 200 && main.isBusy(); i++) {
            idle(50);
        }
        assertFalse(main.isBusy());
        assertFalse(shown(main, R.id.splash_container));
        return SystemClock.uptimeMillis() - start;
    }

    // J1: splash whose skip ring comes with the countdown; Skip ends it at once (the countdown
    // alone at ~6 s); home shows status, features, promo, scan rows, drawer menu; privacy line
    // on the first run only.
    @Test
    public void startShowsSplashThenHome() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Peers.idleUntil(() -> VpnManager.getInstance().isReady(), 10000);
        ActivityController<MainActivity> first = launch(launcher);
        MainActivity main = first.get();
        assertTrue(shown(main, R.id.splash_container));
        untilRing(main);
        main.findViewById(R.id.splash_skip_progress).performClick();
        long took = untilSplashGone(main);
        // Skipping must end the splash well within 1000 ms of fake time, against about 6 s for the
        // countdown alone.
        assertTrue("skip took " + took, took < 1000);
        String status = text(main, R.id.connect_status_tv);
        assertEquals(main.getString(R.string.check_status_touch_to_connect), status);
        for (int id : new int[]{R.id.layout_main_vip, R.id.layout_main_server, R.id.layout_main_network,
                R.id.layout_main_promo}) {
            assertTrue(shown(main, id));
        }
        // The scan container's first child holds the rows: one header plus three site rows, which
        // makes the count of 4; row 1 is the first site.
        ViewGroup scan = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scan_container)).getChildAt(0);
        assertEquals(4, scan.getChildCount());
        assertEquals("Youtube", ((TextView) scan.getChildAt(1).findViewById(R.id.website_name)).getText());
        ViewGroup menu = main.findViewById(R.id.menu_container);
        assertNotNull(menu.findViewById(R.id.menu_setting_tv));
        // first run: the privacy line shows and holds back auto-connect (on by default)
        assertTrue("privacy line", shown(main, R.id.policy_tv));
        assertFalse(VpnManager.getInstance().isConnecting() || VpnManager.getInstance().isConnected());
        // The first instance is torn down so the second launch starts as a later run.
        first.pause().stop().destroy();

        // Consent is pre-granted before the second launch.
        ShadowVpnService.setPrepareResult(null);
        long start = SystemClock.uptimeMillis();
        MainActivity again = launch(launcher).get();
        // No skip click this time, so the splash ends only through its countdown, which must use
        // more than 5500 ms of fake time.
        untilRing(again);
        untilSplashGone(again);
        assertTrue("countdown", SystemClock.uptimeMillis() - start > 5500);
        assertFalse(shown(again, R.id.policy_tv));
    }

    // J13: Back closes an open drawer first, else opens ExitActivity; Cancel stays, Exit leaves;
    // the message follows the VPN state.
    @Test
    public void backOpensExitDialog() throws Exception {
        MainActivity main = home().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // computeScroll advances the drawer's closing slide one frame per turn; at most 20 turns
        // of 50 ms.
        for (int i = 0; i < 20 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            idle(50);
            drawer.computeScroll(); // a frame of the closing slide
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first Back only closes the drawer, so it starts no activity.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        main.onBackPressed();
        ShadowActivity.IntentForResult exit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        // Robolectric records started activities without running them, so the dialog is built here
        // from the recorded intent.
        ExitActivity dialog = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        assertEquals(dialog.getString(R.string.exit_disconnected), text(dialog, R.id.textViewMessage));
        dialog.findViewById(R.id.textViewCancel).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(main).receiveResult(exit.intent, shadowOf(dialog).getResultCode(), null);
        // Cancel's result code must leave main running.
        assertFalse(main.isFinishing());

        // Once connected, the same dialog shows the connected message, and Exit makes main finish.
        connect();
        main.onBackPressed();
        exit = shadowOf(main).getNextStartedActivityForResult();
        dialog = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        assertEquals(dialog.getString(R.string.exit_connected), text(dialog, R.id.textViewMessage));
        dialog.findViewById(R.id.textViewExit).performClick();
        shadowOf(main).receiveResult(exit.intent, shadowOf(dialog).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    /**
     * Fakes joining a Wi-Fi network: a CONNECTED network of TYPE_WIFI with subtype 0 that is
     * available, carrying the SSID in its extra info. It becomes the active network,
     * CONNECTIVITY_ACTION is broadcast, and 100 ms of idling lets the receivers run.
     */
    private void joinWifi(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo(ssid);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    // J17: Wi-Fi joined while connected posts the notice; dismissing it trusts that network,
    // which then gets no notice.
    @Test
    public void wifiJoinedWhileConnectedNotifies() throws Exception {
        connect();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The SSID is passed with its quotes, in the form Android reports it, while the trusted
        // list is checked for the bare name.
        joinWifi("\"cafe\"");
        // The notice is looked up under id 1.
        Notification notice = shadowOf(nm).getNotification(1);
        assertNotNull(notice);
        // Sending the deleteIntent stands for the user swiping the notice away.
        notice.deleteIntent.send();
        idle(100);
        String trusted = new String(Files.readAllBytes(new File(app.getFilesDir(), "trusted_wifi.json").toPath()));
        assertTrue(trusted, trusted.contains("cafe"));
        // Clears the old notice so the null check below sees only a newly posted one.
        nm.cancelAll();
        joinWifi("\"cafe\"");
        assertNull(shadowOf(nm).getNotification(1));
    }

    // J17 rules: no notice with notifications off, or while the VPN is not connected.
    @Test
    public void wifiNoticeNeedsNotificationsAndVpn() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        joinWifi("\"home\"");
        // Not connected yet, so no notice.
        assertNull("not connected", shadowOf(nm).getNotification(1));
        connect();
        VpnSettings.getInstance().setShowNotification(false);
        joinWifi("\"home\"");
        assertNull("notifications off", shadowOf(nm).getNotification(1));
        VpnSettings.getInstance().setShowNotification(true);
        // The same SSID notifies again once notifications are back on, since it was never
        // dismissed and so never trusted.
        joinWifi("\"home\"");
        assertNotNull(shadowOf(nm).getNotification(1));
    }

    // Opens the drawer, taps the item, returns the screen it started (null: none).
    private static String opened(MainActivity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Lets the opened drawer lay out before the item is checked and tapped.
        idle(50);
        assertTrue(shown(main, item));
        main.findViewById(item).performClick();
        // 300 ms covers work the tap posts with a delay before anything is started.
        idle(300);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Gives the started component's class name; an intent without a component gives its action
        // and data joined by a space instead.
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName()
                : next.getAction() + " " + next.getData();
    }

    // J19: each drawer item opens its screen; while connecting each is refused with a toast.
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = home().get();
        assertEquals(SettingActivity.class.getName(), opened(main, R.id.menu_setting_tv));
        assertEquals(VpnDiagnoseActivity.class.getName(), opened(main, R.id.menu_diagnose_tv));
        assertEquals(ACFeedbackActivity.class.getName(), opened(main, R.id.menu_help_tv));
        assertEquals(ShareActivity.class.getName(), opened(main, R.id.menu_invite_layout));
        assertEquals(VipMainActivity.class.getName(), opened(main, R.id.menu_vip_tv));
        String like = opened(main, R.id.menu_like_tv);
        // The like item opens a VIEW intent to a web page rather than a screen of the app.
        assertTrue(like, like.startsWith(Intent.ACTION_VIEW) && like.contains("facebook.com/"));
        // an item tapped just before home goes away does nothing once it is gone
        ActivityController<MainActivity> leaving = home();
        leaving.get().findViewById(R.id.menu_vip_tv).performClick();
        leaving.pause().stop().destroy();
        idle(300);

        ShadowVpnService.setPrepareResult(null);
        Peers.idleUntil(() -> VpnManager.getInstance().isReady(), 10000);
        // connect is called without waiting for it to finish, so the loop below runs while the
        // state is connecting.
        VpnManager.getInstance().connect(null);
        assertTrue(VpnManager.getInstance().isConnecting());
        for (int item : new int[]{R.id.menu_setting_tv, R.id.menu_diagnose_tv, R.id.menu_help_tv,
                R.id.menu_invite_layout, R.id.menu_vip_tv, R.id.menu_like_tv}) {
            // Reset so each item's toast is checked on its own.
            ShadowToast.reset();
            main.findViewById(item).performClick();
            assertEquals(main.getString(R.string.connecting_click), ShadowToast.getTextOfLatestToast());
        }
        idle(300);
        // Drains every started intent; only ConnectedActivity, from the connect finishing, may
        // appear, and none of the drawer screens.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertEquals(ConnectedActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    // J20: one row per site; 200 or a redirect to https shows unblocked, any other answer (204)
    // blocked.
    @Test
    public void siteScanShowsStatusPerSite() throws Exception {
        // An explicit intent rather than the launcher one.
        MainActivity main = launch(new Intent(app, MainActivity.class)).get();
        final ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scan_container)).getChildAt(0);
        assertEquals(4, rows.getChildCount());
        // Row 0 is the header, so rows 1 to 3 are polled until each status view is visible, for at
        // most 20000.
        Peers.idleUntil(() -> {
            for (int i = 1; i < 4; i++) {
                if (rows.getChildAt(i).findViewById(R.id.tv_status).getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return true;
        }, 20000);
        // Name and status pairs laid out flat: row i reads its name at 2i-2 and its status at
        // 2i-1, so row 3 reads indexes 4 and 5.
        String[] expected = {"Youtube", "Unblocked", "Facebook", "Unblocked", "Twitter", "Blocked"};
        for (int i = 1; i < 4; i++) {
            View row = rows.getChildAt(i);
            assertEquals(expected[2 * i - 2], ((TextView) row.findViewById(R.id.website_name)).getText());
            assertEquals(expected[2 * i - 1], ((TextView) row.findViewById(R.id.tv_status)).getText());
        }
    }

    // J21: the app link of the first launch is stored; a later link does not replace it.
    @Test
    public void deepLinkFirstIsKept() {
        // The target_url inside the al_applink_data bundle is what gets stored, not the intent's
        // data URI.
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://links.usavpn.example/promo?id=7");
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.me/x"), app, MainActivity.class)
                .putExtra("al_applink_data", appLink);
        // The first launch is fully torn down before the second one.
        launch(first).pause().stop().destroy();
        assertEquals("https://links.usavpn.example/promo?id=7", SettingsStore.getInstance().getDeepLink());
        // A second VIEW launch with a different URI must leave the stored link unchanged.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.usavpn.example/other"), app, MainActivity.class));
        assertEquals("https://links.usavpn.example/promo?id=7", SettingsStore.getInstance().getDeepLink());
    }

    // J22: with "auto-connect on app start" on (not first run), the VPN connects after the
    // splash; off, it does not.
    @Test
    public void autoConnectOnAppStart() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Hides the privacy line, which on a first run holds back auto-connect, as the first test
        // shows.
        VipManager.getInstance().setShowPolicy(false);
        Peers.idleUntil(() -> VpnManager.getInstance().isReady(), 10000);
        SettingsStore.getInstance().setAutoConnectOnVpnStart(false);
        ActivityController<MainActivity> off = home();
        // 500 ms of fake time after the splash, enough for a connect that the setting failed to
        // suppress to begin.
        idle(500);
        assertFalse(VpnManager.getInstance().isConnecting() || VpnManager.getInstance().isConnected());
        off.pause().stop().destroy();
        SettingsStore.getInstance().setAutoConnectOnVpnStart(true);
        MainActivity main = home().get();
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10000);
        // A finished auto-connect starts ConnectedActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), next.getComponent().getClassName());
    }

    // J22: boot with "auto-connect on device start" starts AuthorityActivity (off: nothing),
    // which asks consent first, then connects.
    @Test
    public void bootStartsAuthorityWhichConnects() throws Exception {
        // With the boot setting off, the broadcast starts no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        SettingsStore.getInstance().setAutoConnectOnBoot(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthorityActivity.class.getName(), start.getComponent().getClassName());
        AuthorityActivity authority = Robolectric.buildActivity(AuthorityActivity.class, start).setup().get();
        // Consent is not pre-granted at this point, so AuthorityActivity starts the consent
        // request for a result and has not connected yet.
        ShadowActivity.IntentForResult consent = shadowOf(authority).getNextStartedActivityForResult();
        assertNotNull("consent asked", consent);
        assertFalse(VpnManager.getInstance().isConnecting());
        ShadowVpnService.setPrepareResult(null);
        // Granting consent and returning RESULT_OK lets AuthorityActivity connect and then finish.
        shadowOf(authority).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10000);
        assertTrue(authority.isFinishing());
        // consent already given: it connects and closes at once
        VpnManager.getInstance().disconnect();
        assertTrue(Robolectric.buildActivity(AuthorityActivity.class, start).setup().get().isFinishing());
        Peers.idleUntil(() -> VpnManager.getInstance().isConnected(), 10000);
    }
}
