/*
 * Builds the settings screen in a public static method, so any AppCompatActivity can host the same
 * view. This activity calls it without a toolbar. Three switches store auto-connect on device
 * start, auto-connect on VPN start and notification display, and each change logs a stat event as
 * on or off. The about link opens AboutActivity. With showToolbar set, the given activity gets a
 * support action bar whose navigation tap runs a shell input command.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import co.allconnected.lib.common.VpnSettings;
import co.allconnected.lib.stat.StatTracker;

import com.velvovia.vpn.helper.SettingsStore;
import com.velvovia.vpn.helper.WifiChangeNotifier;

import usa.vpn.unblock.proxy.usa.R;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes false, so no toolbar is installed for this screen.
        View view = createSettingsView(this, false);
        setContentView(view);
    }

    /**
     * The listeners capture the given activity, so the returned view is tied to that activity.
     */
    public static View createSettingsView(final AppCompatActivity activity, boolean showToolbar) {
        View settingsView = LayoutInflater.from(activity).inflate(R.layout.activity_setting, null);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.textview_about_us) {
                    activity.startActivity(new Intent(activity, AboutActivity.class));
                } else if (v.getId() == android.R.id.home) {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }
        };

        final SettingsStore settings = SettingsStore.getInstance();
        CompoundButton.OnCheckedChangeListener changedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == R.id.connect_android_starts_btn) {
                    settings.setAutoConnectOnBoot(isChecked);
                    StatTracker.logEventValue(activity,
                            "stat_2_8_0_auto_connect_device_start", isChecked ? "on" : "off");
                } else if (buttonView.getId() == R.id.connect_vpn_starts_btn) {
                    settings.setAutoConnectOnVpnStart(isChecked);
                    StatTracker.logEventValue(activity,
                            "stat_2_8_0_auto_connect_vpn_start", isChecked ? "on" : "off");
                } else if (buttonView.getId() == R.id.switchNotification) {
                    VpnSettings.getInstance().setShowNotification(isChecked);
                    if (!isChecked) {
                        // Turning notifications off also cancels any Wi-Fi notifications already
                        // shown.
                        WifiChangeNotifier.getInstance(activity).cancelWifiNotifications();
                    }
                    StatTracker.logEventValue(activity,
                            "setting_notification", isChecked ? "on" : "off");
                }
            }
        };

        settingsView.findViewById(R.id.textview_about_us).setOnClickListener(clickListener);

        SwitchCompat connectAndroidStartsButton = (SwitchCompat) settingsView.findViewById(R.id.connect_android_starts_btn);
        SwitchCompat connectVpnStartsButton = (SwitchCompat) settingsView.findViewById(R.id.connect_vpn_starts_btn);
        SwitchCompat switchNotification = (SwitchCompat) settingsView.findViewById(R.id.switchNotification);

        boolean autoConnectOnDeviceStart = settings.isAutoConnectOnBoot();
        boolean autoConnectOnVpnStart = settings.isAutoConnectOnVpnStart(true);
        boolean isShowNotification = VpnSettings.getInstance().isShowNotification(true);

        // The switches get their stored states before the listeners are attached, so this first
        // setup neither writes back to the store nor logs stat events.
        connectAndroidStartsButton.setChecked(autoConnectOnDeviceStart);
        connectVpnStartsButton.setChecked(autoConnectOnVpnStart);
        switchNotification.setChecked(isShowNotification);

        connectAndroidStartsButton.setOnCheckedChangeListener(changedListener);
        connectVpnStartsButton.setOnCheckedChangeListener(changedListener);
        switchNotification.setOnCheckedChangeListener(changedListener);

        if (showToolbar) {
            // The toolbar id comes from the ad library's resources, and a layout without it simply
            // gets no action bar.
            Toolbar toolbar = (Toolbar) settingsView.findViewById(co.allconnected.lib.ad.R.id.toolbar);
            if (toolbar != null) {
                activity.setSupportActionBar(toolbar);
                // Up navigation is enabled only when the support action bar was actually
                // installed.
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Runs a shell input command. If that throws, the stack trace is
                                // printed and onBackPressed is called instead.
                                Runtime.getRuntime().exec("input keyevent 4");
                            } catch (Throwable e) {
                                e.printStackTrace();
                                activity.onBackPressed();
                            }
                        }
                    });
                }
            }
        }

        return settingsView;
    }
}
