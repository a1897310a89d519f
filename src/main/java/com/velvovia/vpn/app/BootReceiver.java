package com.velvovia.vpn.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovia.vpn.helper.SettingsStore;

/**
 * Starts AuthorityActivity, which connects, when the device boots with "auto-connect on device
 * start" on.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && SettingsStore.getInstance().isAutoConnectOnBoot()) {
            context.startActivity(new Intent(context, AuthorityActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
