package com.velvovia.vpn;

import static com.velvovia.vpn.AdsJobsTest.ad;
import static com.velvovia.vpn.AdsJobsTest.idle;
import static com.velvovia.vpn.AdsJobsTest.label;
import static com.velvovia.vpn.AdsJobsTest.logged;
import static com.velvovia.vpn.AdsJobsTest.started;
import static com.velvovia.vpn.AdsJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.HomeAdActivity;
import co.allconnected.lib.ad.base.BaseAd;

import com.velvovia.vpn.ads.BannerAdView;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.DisconnectActivity;
import com.velvovia.vpn.app.ExitActivity;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.dialog.RetryDialog;
import com.velvovia.vpn.helper.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import usa.vpn.unblock.proxy.usa.R;

/** The rules under J14-J18: house ad scenes, return-ad suppression, native card fallback and places, promo choice. */
@RunWith(RobolectricTestRunner.class)
public class AdsRulesTest {
    private Application app;
    private ActivityController<ShareActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AdsJobsTest.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        AdsJobsTest.stop();
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    // the app name shown for a scene once its picture shows (the placeholder is a plain colour),
    // null when the screen closes at once
    private String houseAd(String scene) throws Exception {
        HouseAdActivity a = Robolectric.buildActivity(HouseAdActivity.class,
                new Intent(app, HouseAdActivity.class).putExtra("scene", scene)).setup().get();
        if (a.isFinishing()) {
            return null;
        }
        Peers.idleUntil(() -> ((ImageView) a.findViewById(R.id.ad_pic_imageview)).getDrawable() instanceof BitmapDrawable, 10000);
        return label(decor(a), R.id.app_name_textview);
    }

    @Test
    public void houseAdScenes() throws Exception {
        // shipped config: "retry" shares the disconnected ad, any other scene gets the default
        assertEquals("Private Browser", houseAd("start"));
        assertEquals("Free Net VPN", houseAd("disconnected"));
        assertEquals("Free Net VPN", houseAd("Retry"));
        assertEquals("Speed Meter", houseAd("speedtest"));
        assertTrue(logged("house_ad {show=Speed Meter}"));
        assertEquals("Phone Cleaner", houseAd("other"));
        assertEquals("Phone Cleaner", houseAd(null));
        // no ad for the scene: closes without recording a show; the retry dialog offers no other app
        Peers.config(app, "house_ads", "{\"default\":{\"appName\":\"Cleaner\"}}");
        assertNull(houseAd("disconnected"));
        assertFalse(logged("show=Cleaner"));
        SettingsStore.getInstance().setRetryCount(3);
        AlertDialog dialog = (AlertDialog) RetryDialog.show(Robolectric.buildActivity(MainActivity.class).setup().get(), null);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    // back from the background after awayMs: true when the return ad's loading dialog shows
    private boolean comeBack(long awayMs) {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.pause().stop();
        AppContext.getInstance().setLastPausedTime(System.currentTimeMillis() - awayMs);
        screen.restart().start().resume();
        Dialog after = ShadowDialog.getLatestDialog();
        idle(1100);
        return after != before && after instanceof ProgressDialog;
    }

    @Test
    public void returnAdSuppression() throws Exception {
        Peers.config(app, "ad_config", "{\"app_return\":" + ad("Back") + "}");
        screen = Robolectric.buildActivity(ShareActivity.class).setup();
        assertFalse(comeBack(10000)); // only a short while away
        screen.get().findViewById(R.id.tv_copy_link).performClick();
        assertFalse(comeBack(60000)); // after a share
        assertTrue(comeBack(60000)); // once only
        // the user closes the return ad
        ActivityController<HomeAdActivity> shown = Robolectric.buildActivity(HomeAdActivity.class, started(HomeAdActivity.class)).setup();
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        assertFalse(comeBack(60000));
        assertTrue(comeBack(60000));
        // an ad click
        Robolectric.buildActivity(HouseAdActivity.class).setup().get().findViewById(R.id.root_view).performClick();
        assertFalse(comeBack(60000));
        Peers.paid();
        assertFalse(comeBack(60000));
    }

    private View exitCard() {
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        return exit.getSupportFragmentManager().findFragmentById(R.id.native_ad_fragment).getView();
    }

    @Test
    public void nativeCardFallbackCloseAndVip() throws Exception {
        // no ad: the banner fallback keeps the card's space, empty until a banner loads
        View card = exitCard();
        assertEquals(View.INVISIBLE, card.getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.native_ad_pic_layout).getVisibility());
        Peers.config(app, "ad_config", "{\"banner\":" + ad("Banner") + "}");
        View banner = exitCard();
        Peers.idleUntil(() -> banner.getVisibility() == View.VISIBLE, 10000);
        assertTrue(texts(banner).contains("Banner|"));
        // a start with an ad hides the banner; the next start without one shows it again
        ActivityController<ExitActivity> exit = Robolectric.buildActivity(ExitActivity.class).setup();
        Peers.config(app, "ad_config", "{\"banner\":" + ad("Banner") + ",\"app_exit\":" + ad("Exit") + "}");
        exit.pause().stop().restart().start().resume();
        Peers.config(app, "ad_config", "{\"banner\":" + ad("Banner") + "}");
        exit.pause().stop().restart().start().resume();
        ViewGroup layout = exit.get().findViewById(R.id.layout_ad);
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof BannerAdView);
        Peers.idleUntil(() -> layout.getChildAt(layout.getChildCount() - 1).isShown(), 10000);
        // the ad closes: the call to action gives way to the progress bar while fresh ads load
        Peers.config(app, "ad_config", "{\"app_exit\":" + ad("Exit") + ",\"vpn_connected_native\":" + ad("Conn") + "}");
        View shown = exitCard();
        AdLoader.getAd(app, "app_exit").notifyClosed();
        assertEquals(View.INVISIBLE, shown.findViewById(co.allconnected.lib.vip.R.id.ad_call_to_action).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.action_progress).getVisibility());
        // the connected screen's ad closes with none left: back on the screen the fallback shows
        ActivityController<ConnectedActivity> result = Robolectric.buildActivity(ConnectedActivity.class).setup();
        idle(300);
        BaseAd closing = AdLoader.getAd(app, "vpn_connected_native");
        Peers.config(app, "ad_config", "{}");
        closing.notifyClosed();
        result.pause().stop().restart().start().resume();
        assertEquals(View.GONE, result.get().findViewById(R.id.connect_ad_info_layout).getVisibility());
        // VIP users see no card
        Peers.paid();
        assertEquals(View.GONE, exitCard().getVisibility());
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        idle(300);
        assertNull(connected.getSupportFragmentManager().findFragmentByTag("fragment_ad"));
    }

    @Test
    public void nativeCardsInEachPlace() throws Exception {
        Peers.config(app, "ad_config", "{\"vpn_disconnected\":" + ad("Disc") + ",\"vpn_connected_native\":" + ad("Conn")
                + ",\"network_server\":" + ad("List") + ",\"splash\":" + ad("Splash") + "}");
        assertTrue(texts(decor(Robolectric.buildActivity(DisconnectActivity.class).setup().get())).contains("Disc|Disc text|Install|"));
        ConnectedActivity connected = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        idle(300);
        assertTrue(texts(decor(connected)).contains("Conn|Conn text|Install|"));
        NetworkActivity list = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        idle(300);
        assertTrue(texts(decor(list)).contains("List|List text|"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a home ad waits out the default limit of 5 s (on the real clock), then shows before the splash ends
        Peers.idleUntil(() -> texts(main.findViewById(R.id.splash_container)).contains("Splash|Splash text|"), 10000);
    }

    // the first promo on the home screen
    private String promo() {
        return label(decor(Robolectric.buildActivity(MainActivity.class).setup().get()), R.id.main_promo_tv);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    @Test
    public void promoByCountryAndInstalledApps() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkCountryIso("us");
        assertEquals("Private Browser", promo());
        install("com.velvovia.browser");
        assertEquals("Phone Cleaner", promo());
        shadowOf(phone).setNetworkCountryIso("jp"); // no list of its own
        assertEquals("Free Net VPN", promo());
        // every promo installed: the list stays whole, and a tap opens the app
        install("free.vpn.unblock.proxy.freenetvpn");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Free Net VPN", label(decor(main), R.id.main_promo_tv));
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.layout_main_promo).performClick();
        assertEquals("free.vpn.unblock.proxy.freenetvpn", AdsJobsTest.next().getComponent().getPackageName());
    }
}
