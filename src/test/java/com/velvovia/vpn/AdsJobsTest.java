/*
 * Robolectric tests that drive real activities against a local HTTP server serving one 80x80 PNG.
 * setUp starts the server and tearDown stops it, and in between the choreographer stays paused, so
 * drawing and animations advance only through idle. Each test writes ad config through
 * Peers.config, builds activities, moves the main looper clock and checks the texts shown, whether
 * images came from the server, the intents started and the log lines. Started intents are read as
 * a queue, so tests clear or consume it before the step they check.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import co.allconnected.lib.ad.HomeAdActivity;
import co.allconnected.lib.fb.activity.ACFeedbackActivity;

import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.ExitActivity;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.app.MainActivity;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import usa.vpn.unblock.proxy.usa.R;

/** J14 house ad, J15 native ad cards, J16 return ad, J18 home promos, J23 rating card. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    /**
     * Base url ending in /img/; every icon and picture url in the test configs starts with it, so
     * the image loaders fetch from the local server.
     */
    static String img;
    private static HttpServer images;
    private Application app;

    /** Serves an 80x80 PNG on 127.0.0.1; frames follow the clock. */
    static void start() throws IOException {
        // Reset first so frame state from an earlier test does not carry over, then pause.
        ShadowChoreographer.reset();
        ShadowChoreographer.setPaused(true);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("icons/promo_app1.png")) {
            // available() is taken as the whole asset size, and the assertion proves that one read
            // filled the array.
            byte[] png = new byte[in.available()];
            assertEquals(png.length, in.read(png));
            images = Peers.http("/img", png);
        }
        // The port is read back from the server's bound address instead of being fixed.
        img = "http://127.0.0.1:" + images.getAddress().getPort() + "/img/";
    }

    static void stop() {
        images.stop(0);
        // Undoes the pause so it does not reach tests outside this class.
        ShadowChoreographer.reset();
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        start();
    }

    @After
    public void tearDown() throws InterruptedException {
        stop();
    }

    // moves the clock frame by frame, so animations run and end as on a device
    static void idle(long ms) {
        // Advances in 16 ms frames with a shorter last step: idle(50) moves 16, 16, 16 and then 2
        // ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    // the view shows the PNG served by the test (placeholders have other sizes)
    static boolean served(View root, int id) {
        Drawable d = ((ImageView) root.findViewById(id)).getDrawable();
        // Only the served PNG is 80 pixels wide, so a match means the download finished and was
        // bound.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 80;
    }

    static String label(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // all texts under a view, each followed by "|"
    static String texts(View v) {
        // Depth-first, parent before children: a layout with a title and a body gives
        // "Title|Body|".
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // the next started activity of the given class, skipping others; null when none
    static Intent started(Class<?> type) {
        // Each intent checked is taken off the queue, including the skipped ones, so a later
        // next() or started() sees only what follows the match.
        for (Intent i; (i = next()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    // an entry of the ad stand-in's config, with icon and picture served by the test
    static String ad(String title) {
        // The title goes into the JSON unescaped, so it must not contain quotes or backslashes.
        return "{\"title\":\"" + title + "\",\"description\":\"" + title + " text\",\"callToAction\":\"Install\",\"iconUrl\":\""
                + img + "i.png\",\"imageUrl\":\"" + img + "p.png\",\"packageName\":\"com.ad.app\"}";
    }

    static boolean logged(String text) {
        // Searches every captured log message for the text; entries without a message are skipped.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    @Test
    public void houseAdFromRetryDialog() throws Exception {
        Peers.config(app, "house_ads", "{\"disconnected\":{\"title\":\"Other VPN offer\",\"content\":\"Fast and free\","
                + "\"appName\":\"Other VPN\",\"buttonText\":\"Get it\",\"skipSeconds\":3,\"iconUrl\":\"" + img
                + "icon.png\",\"imageUrl\":\"" + img + "pic.png\",\"packageName\":\"com.other.vpn\"}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set before RetryDialog.show so the dialog is built with this count.
        SettingsStore.getInstance().setRetryCount(2);
        AlertDialog dialog = (AlertDialog) RetryDialog.show(main, null);
        Button other = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Try Other VPN", other.getText().toString());
        other.performClick();
        // Lets the click's posted work run so the house ad activity gets started.
        idle(50);
        Intent intent = started(HouseAdActivity.class);
        assertEquals("retry", intent.getStringExtra("scene"));

        // Built from the captured intent, so the activity receives the retry scene extra.
        HouseAdActivity ad = Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get();
        View root = ad.findViewById(R.id.root_view);
        assertEquals("Other VPN offer", ad.getSupportActionBar().getTitle().toString());
        assertEquals("Fast and free", label(root, R.id.ad_content_text));
        assertEquals("Other VPN", label(root, R.id.app_name_textview));
        // Waits up to 10000 ms for both images to load from the server.
        Peers.idleUntil(() -> served(root, R.id.app_icon_imageview) && served(root, R.id.ad_pic_imageview), 10000);
        ViewSwitcher button = ad.findViewById(R.id.ad_button);
        assertEquals("Get it", label(button.getCurrentView(), R.id.textviewAd));
        // Remembers the shown child so the check after one second can prove the switcher flipped.
        int shown = button.getDisplayedChild();
        idle(1000);
        assertTrue(button.getDisplayedChild() != shown);
        // skipSeconds is 3, so after one second the label counts down to 2.
        assertEquals("Skip 2", label(root, R.id.skip_ad));
        // a tap opens the store page and records the click
        root.performClick();
        assertEquals("market://details?id=com.other.vpn", next().getDataString());
        // The click is checked through the log line, which must contain the app name.
        assertTrue(logged("house_ad {click=Other VPN}"));
        assertTrue(ad.isFinishing());
        // skip, or the end of the countdown, closes
        HouseAdActivity skipped = Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get();
        skipped.findViewById(R.id.skip_ad).performClick();
        assertTrue(skipped.isFinishing());
        HouseAdActivity waited = Robolectric.buildActivity(HouseAdActivity.class, intent).setup().get();
        // The 3 second countdown must not close the activity at 3000 ms but must by 4000 ms.
        idle(3000);
        assertFalse(waited.isFinishing());
        idle(1000);
        assertTrue(waited.isFinishing());
    }

    @Test
    public void nativeAdCardInExitDialog() throws Exception {
        // The entry is placed under app_exit, the key this card is checked against.
        Peers.config(app, "ad_config", "{\"app_exit\":" + ad("Exit ad") + "}");
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        View card = exit.getSupportFragmentManager().findFragmentById(R.id.native_ad_fragment).getView();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Exit ad", label(card, co.allconnected.lib.vip.R.id.ad_headline));
        assertEquals("Exit ad text", label(card, co.allconnected.lib.vip.R.id.ad_body));
        assertEquals("Install", label(card, co.allconnected.lib.vip.R.id.ad_call_to_action));
        Peers.idleUntil(() -> served(card, co.allconnected.lib.vip.R.id.ad_icon)
                && served(card, co.allconnected.lib.vip.R.id.ad_image), 10000);
        // A tap on the card opens the store page for the packageName given in ad().
        card.findViewById(R.id.layout_ad).performClick();
        assertEquals("market://details?id=com.ad.app", next().getDataString());
    }

    @Test
    public void returnAdAfterBackground() throws Exception {
        Peers.config(app, "ad_config", "{\"app_return\":" + ad("Welcome back") + "}");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the intents started during setup, so started() below sees only what follows the
        // return.
        shadowOf(app).clearNextStartedActivities();
        // Kept so the check after resume can prove a new dialog appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        home.pause().stop();
        // Backdating the last pause by 60000 ms makes the resume count as a return after a minute
        // away.
        AppContext.getInstance().setLastPausedTime(System.currentTimeMillis() - 60000);
        home.restart().start().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading != before && loading instanceof ProgressDialog && loading.isShowing());
        assertEquals(app.getString(R.string.loading_text), shadowOf((ProgressDialog) loading).getMessage().toString());
        // The ad must not start within 500 ms but must within 1100 ms, by which time the loading
        // dialog has closed.
        idle(500);
        assertNull(started(HomeAdActivity.class));
        idle(600);
        assertFalse(loading.isShowing());
        Intent shown = started(HomeAdActivity.class);
        assertNotNull(shown);
        HomeAdActivity ad = Robolectric.buildActivity(HomeAdActivity.class, shown).setup().get();
        // Headline, body and call to action must appear in this order in the ad screen's view
        // tree.
        assertTrue(texts(ad.getWindow().getDecorView()).contains("Welcome back|Welcome back text|Install|"));
    }

    @Test
    public void homePromos() throws Exception {
        // No config is written here, so the promos and feature icons come from the app's own data.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.findViewById(R.id.home_container);
        assertEquals("Free Net VPN", label(home, R.id.main_promo_tv));
        idle(2600);
        assertEquals("Free Net VPN", label(home, R.id.main_promo_tv)); // not behind the splash
        // Skipping the splash opens the home wall, which the rotation below depends on.
        main.findViewById(R.id.splash_skip_progress).performClick();
        idle(500);
        assertTrue(main.getWallOpened());
        // The promo changes to the second app within 3000 ms and returns to the first within
        // another 3500 ms.
        idle(3000);
        assertEquals("Private Browser", label(home, R.id.main_promo_tv));
        idle(3500);
        assertEquals("Free Net VPN", label(home, R.id.main_promo_tv));
        Peers.idleUntil(() -> served(home, R.id.main_vip_iv) && served(home, R.id.main_server_iv)
                && served(home, R.id.main_network_iv) && served(home, R.id.main_promo_iv), 10000);
        main.findViewById(R.id.layout_main_promo).performClick();
        // Tapping the promo opens the store page for the first app's package.
        assertEquals("market://details?id=free.vpn.unblock.proxy.freenetvpn", next().getDataString());
    }

    @Test
    public void ratingCardOnConnectedScreen() throws Exception {
        // the rating stand-in offers the card from the second visit on
        ConnectedActivity first = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        // A first visit must show no rating fragment after 300 ms.
        idle(300);
        assertNull(first.getSupportFragmentManager().findFragmentByTag("fragment_rating"));
        ConnectedActivity screen = Robolectric.buildActivity(ConnectedActivity.class).setup().get();
        idle(1300);
        Fragment rate = screen.getSupportFragmentManager().findFragmentByTag("fragment_rating");
        ViewGroup slot = screen.findViewById(co.allconnected.lib.ad.R.id.ad_container);
        // The card must sit directly in the ad slot and be visible while the slot is still shifted
        // down.
        assertTrue(rate.getView().getParent() == slot && rate.getView().isShown() && slot.getTranslationY() > 0);
        ViewGroup card = (ViewGroup) rate.getView();
        // Cleared so each next() below returns the intent from that click.
        shadowOf(app).clearNextStartedActivities();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // For "us" and for an empty region, Feedback opens a mailto intent to the feedback
        // address; for "de" it opens the feedback activity with a nonzero user id.
        shadowOf(phone).setNetworkCountryIso("us");
        button(card, "Feedback").performClick();
        assertEquals("mailto:" + app.getString(R.string.feedback_email), next().getDataString());
        shadowOf(phone).setNetworkCountryIso(""); // unknown region
        button(card, "Feedback").performClick();
        assertEquals("mailto:" + app.getString(R.string.feedback_email), next().getDataString());
        shadowOf(phone).setNetworkCountryIso("de");
        button(card, "Feedback").performClick();
        Intent feedback = next();
        assertEquals(ACFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getLongExtra("user_id", 0) != 0);
        // Close must finish the whole connected screen.
        button(card, "Close").performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Looks only at direct children and returns the first Button whose text equals the given text,
     * or null, so a missing button fails the test at performClick.
     */
    static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Button && text.contentEquals(((Button) group.getChildAt(i)).getText())) {
                return (Button) group.getChildAt(i);
            }
        }
        return null;
    }
}
