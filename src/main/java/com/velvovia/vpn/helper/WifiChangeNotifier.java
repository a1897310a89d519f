/*
 * Keeps one notifier, created with the application context, that posts a "Wi‑Fi changed"
 * notification only while the VPN is connected. It also keeps a set of trusted Wi‑Fi SSIDs, loaded
 * from trusted_wifi.json when the notifier is built. When the user dismisses that notification,
 * its delete broadcast carries this instance's token; the receiver then adds the current SSID to
 * the set and rewrites the file. isTrustedWifi is false for every SSID until getInstance has run.
 * Notification ids -1, 1 and 2 stand for VPN status, Wi‑Fi changed and wake-up.
 */
package com.velvovia.vpn.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.VpnManager;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;

import org.json.JSONObject;

import java.util.UUID;

import usa.vpn.unblock.proxy.usa.R;

public class WifiChangeNotifier {
    public static final String TAG = WifiChangeNotifier.class.getSimpleName();
    private static WifiChangeNotifier instance;
    private Context context;
    /**
     * Static and reassigned by init, so it refers to the manager of the context most recently used
     * to build an instance.
     */
    private static NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private JSONObject trustedWifi;
    private boolean showNotification = true;
    /**
     * Random for each instance, so delete broadcasts from notifications posted by an earlier
     * process carry a different token and are ignored.
     */
    private final String notificationToken = UUID.randomUUID().toString();

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("notification_delete_action".equals(intent.getAction())) {
                showNotification = false;
            } else if ("notification_delete_wifi_action".equals(intent.getAction())
                    && notificationToken.equals(intent.getStringExtra("notification_token"))) {
                // The SSID is read when the notification is dismissed, not when it was posted, so
                // the network current at dismissal is the one trusted.
                addTrustedWifi(AppUtils.getWifiSsid(context));
            }
        }
    };

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static WifiChangeNotifier getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiChangeNotifier.class) {
                if (instance == null) {
                    instance = new WifiChangeNotifier(context);
                }
            }
        }

        return instance;
    }

    private WifiChangeNotifier(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        init();
    }

    public static boolean isTrustedWifi(String ssid) {
        // Looks up the SSID as a key of the trusted set.
        return instance != null && instance.trustedWifi.has(ssid);
    }

    private static boolean isVpnConnected() {
        return VpnManager.getInstance().isConnected();
    }

    private void init() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context);

        try {
            String trustedWifiJson = AppContext.getFilePath("trusted_wifi.json");
            // A missing, unreadable or malformed file leaves an empty trusted set, so the notifier
            // still works.
            trustedWifi = new JSONObject(FileUtils.readFile(trustedWifiJson, "UTF-8"));
        } catch (Throwable e) {
            trustedWifi = new JSONObject();
        }

        IntentFilter deleteFilter = new IntentFilter("notification_delete_action");
        deleteFilter.addAction("notification_delete_wifi_action");
        // The wake-up action is registered too, but the receiver takes no action for it.
        deleteFilter.addAction("notification_delete_wakeup_action");
        context.registerReceiver(deleteReceiver, deleteFilter);
    }

    private void addTrustedWifi(String ssid) {
        if (!TextUtils.isEmpty(ssid)) {
            try {
                // Each SSID is stored as a key with value true, so adding the same SSID again
                // changes nothing; the whole set is rewritten to the file after each add.
                trustedWifi.put(ssid, true);
                String content = trustedWifi.toString();
                FileUtils.writeFile(AppContext.getFilePath("trusted_wifi.json"), content, "UTF-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void showWifiChangedNotification() {
        if (!isVpnConnected()) {
            return;
        }

        // 1 is the wifi-changed notification id
        final Intent contentIntent = createNotificationIntent(1);
        final Intent deleteIntent = new Intent("notification_delete_wifi_action");
        // Restricts the delete broadcast to this app's own receivers.
        deleteIntent.setPackage(context.getPackageName());
        deleteIntent.putExtra("notification_token", notificationToken);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.layout_wifi_changed_notification_view);
        String title = getNotifyMessage("notify_wifi_changed_title", R.string.wifi_changed_notifi_title_text);
        String content = getNotifyMessage("notify_wifi_changed_text", R.string.wifi_changed_notifi_content_text);
        remoteView.setTextViewText(R.id.notifi_title, title);
        remoteView.setTextViewText(R.id.notifi_conent, content);
        builder.setContent(remoteView);
        builder.setSmallIcon(R.drawable.ic_small_icon);
        builder.setTicker("");
        // Request code -1 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras on each post.
        builder.setContentIntent(PendingIntent.getActivity(context,
                -1, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        builder.setDeleteIntent(PendingIntent.getBroadcast(context,
                -1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = builder.build();
        // The previous notification is cancelled before id 1 is posted again.
        notificationManager.cancel(1);
        notificationManager.notify(1, notification);
        StatTracker.logEvent(context, "stat_4_0_0_wifi_changed_notification");
    }

    public void cancelWifiNotifications() {
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }

    public void cancelAllNotifications() {
        notificationManager.cancel(-1);
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }

    /**
     * Extras sit inside a nested bundle under the "bundle" key; an id other than -1, 1 or 2 leaves
     * "type" unset.
     */
    private Intent createNotificationIntent(int id) {
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_launched_from_notification", true);
        intent.putExtra("bundle", bundle);

        switch (id) {
            case -1:
                bundle.putString("type", "vpn status");
                break;
            case 1:
                bundle.putString("type", "wifi changed");
                break;
            case 2:
                bundle.putString("type", "wake up user");
                break;
            default:
                break;
        }

        return intent;
    }

    private String getNotifyMessage(String notifyKey, int resId) {
        // Reads the text from the remote "notify_mesage" config, chosen by country, with the
        // string resource as the fallback.
        return AppUtils.getRemoteConfigString("notify_mesage", notifyKey, resId);
    }
}
