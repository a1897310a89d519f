/*
 * Shows an escalating "unable to connect" dialog after a VPN timeout, whose text and buttons
 * depend on how often it has been shown. Each call to show reads the persisted retry count from
 * SettingsStore and writes it back incremented, along with the timeout dialog count. It then logs
 * a "shown" event and picks one of four tiers of remote-config title and message, each with a
 * string-resource fallback. The listener factories log a stat event, update their own counters
 * where they keep one, and hand control to the caller's Listener. The try-another-VPN button is
 * added only when HouseAdManager returns a disconnected ad.
 */
package com.velvovia.vpn.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import co.allconnected.lib.stat.StatTracker;

import com.velvovia.vpn.ads.HouseAdManager;
import com.velvovia.vpn.ads.HouseAdManager.HouseAdData;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.SettingsStore;

import java.util.HashMap;
import java.util.Map;

import usa.vpn.unblock.proxy.usa.R;

public class RetryDialog {

    /**
     * Callbacks the caller implements, one per button kind; retry receives the count that selected
     * the dialog's tier.
     */
    public interface Listener {
        void retry(int retried);
        void feedback();
        void change();
        void diagnose();
    }

    public static Dialog show(final Context context, final Listener listener) {

        SettingsStore prefs = SettingsStore.getInstance();
        // The retry count read here picks the tier; it grows by one on each call, as the timeout
        // dialog count does, so the next timeout offers the next tier.
        final int retried = prefs.getRetryCount(1);
        int timeoutDialogCount = (prefs.getTimeoutDialogCount() + 1);

        // Both counters are saved before the dialog is built. So even when nothing is shown
        // because the activity is finishing, the next call still moves up a tier.
        prefs.setRetryCount(retried + 1);
        prefs.setTimeoutDialogCount(timeoutDialogCount);

        Map<String, String> statMap = new HashMap<>();
        // For example, the first call with the default of 1 logs "shown" as "1".
        statMap.put("shown", String.valueOf(retried));

        StatTracker.logEvent(context, "stat_3_2_0_vpn_timeout", statMap);

        // Read here only to decide whether the negative button exists; the click handler fetches
        // the ad again.
        HouseAdData houseAd = HouseAdManager.getDisconnectedAd();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Tiers by retried: 1 or less offers retry only; 2 adds try-another; 3 replaces retry with
        // change; 4 and above use the retry4 texts and add feedback. From 5 on, feedback becomes
        // diagnose. For example, retried 5 gives change, diagnose, and try-another if an ad
        // exists.
        if (retried <= 1) {
            builder.setTitle(AppUtils.getRemoteConfigString("retry_message", "retry1_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getRemoteConfigString("retry_message", "retry1_text", R.string.unable_connect_message0));
            builder.setPositiveButton(R.string.unable_connect_retry, retryListener(context, listener, retried));
        } else if (retried <= 2) {
            builder.setTitle(AppUtils.getRemoteConfigString("retry_message", "retry2_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getRemoteConfigString("retry_message", "retry2_text", R.string.unable_connect_message0));
            builder.setPositiveButton(R.string.unable_connect_retry, retryListener(context, listener, retried));
            if (null != houseAd) {
                builder.setNegativeButton(context.getString(R.string.unable_connect_try_another_vpn, houseAd.appName), tryAnotherVpnListener(context, listener));
            }
        } else if (retried <= 3) {
            builder.setTitle(AppUtils.getRemoteConfigString("retry_message", "retry3_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getRemoteConfigString("retry_message", "retry3_text", R.string.unable_connect_message1));
            builder.setPositiveButton(R.string.unable_connect_change, changeListener(context, listener));
            if (null != houseAd) {
                builder.setNegativeButton(context.getString(R.string.unable_connect_try_another_vpn, houseAd.appName), tryAnotherVpnListener(context, listener));
            }
        } else {
            builder.setTitle(AppUtils.getRemoteConfigString("retry_message", "retry4_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getRemoteConfigString("retry_message", "retry4_text", R.string.unable_connect_message2));
            builder.setPositiveButton(R.string.unable_connect_change, changeListener(context, listener));
            if (retried <= 4) {
                builder.setNeutralButton(R.string.unable_connect_feedback, feedbackListener(context, listener));
            } else {
                builder.setNeutralButton(R.string.diagnose, diagnoseListener(context, listener));
            }
            if (null != houseAd) {
                builder.setNegativeButton(context.getString(R.string.unable_connect_try_another_vpn, houseAd.appName), tryAnotherVpnListener(context, listener));
            }
        }

        // A non-Activity context is shown directly; an Activity that is finishing gets no dialog,
        // and null is returned, so callers must handle null.
        return !(context instanceof Activity) || !((Activity) context).isFinishing() ? builder.show() : null;
    }

    /**
     * retried is captured from show, so the log and callback carry the count that chose the tier,
     * not the incremented value already stored.
     */
    private static DialogInterface.OnClickListener retryListener(final Context context, final Listener listener, final int retried) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StatTracker.logEvent(context, "stat_3_2_0_vpn_timeout", "retry", String.valueOf(retried));
                listener.retry(retried);
            }
        };
    }

    private static DialogInterface.OnClickListener changeListener(final Context context, final Listener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore prefs = SettingsStore.getInstance();
                // The change count is persisted before the callback runs; for example, a stored 2
                // is saved and logged as "3".
                int changed = prefs.getChangeCount() + 1;
                prefs.setChangeCount(changed);
                StatTracker.logEvent(context, "stat_3_2_0_vpn_timeout", "change", String.valueOf(changed));
                listener.change();
            }
        };
    }

    private static DialogInterface.OnClickListener feedbackListener(final Context context, final Listener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore prefs = SettingsStore.getInstance();
                // Same pattern as change: the incremented feedback count is stored, then logged,
                // then the callback runs.
                int sended = prefs.getFeedbackCount() + 1;
                prefs.setFeedbackCount(sended);
                StatTracker.logEvent(context, "stat_3_2_0_vpn_timeout", "feedback", String.valueOf(sended));
                listener.feedback();
            }
        };
    }

    private static DialogInterface.OnClickListener diagnoseListener(final Context context, final Listener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore prefs = SettingsStore.getInstance();
                // The error count is only read for the log line and is left unchanged; two
                // separate events are logged before diagnose runs.
                int errorCount = prefs.getErrorCount();
                StatTracker.logEvent(context, "stat_4_7_0_diagnose", "scene", "timeout");
                StatTracker.logEvent(context, "stat_3_2_0_vpn_timeout", "diag", "error count:" + errorCount);

                listener.diagnose();
            }
        };
    }

    private static DialogInterface.OnClickListener tryAnotherVpnListener(final Context context, final Listener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Fetched again at click time; if no ad is available now, the click does nothing
                // and logs nothing.
                HouseAdData data = HouseAdManager.getDisconnectedAd();
                if (data != null) {
                    // launch the other app if available, otherwise show it
                    if (data.isInstalled()) {
                        AppUtils.launchApp(context, data.packageName);
                        StatTracker.logEvent(context, "stat_3_2_0_vpn_timeout", "launch_app", data.appName);
                    } else {
                        data.showApp("retry");
                        StatTracker.logEvent(context, "stat_3_2_0_vpn_timeout", "show_app", data.appName);
                    }
                }
            }
        };
    }
}
