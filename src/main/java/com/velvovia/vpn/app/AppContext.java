package com.velvovia.vpn.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.allconnected.lib.common.VpnSettings;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.net.NetworkChecker;
import co.allconnected.lib.utils.TaskExecutor;

import com.facebook.FacebookSdk;
import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.WifiChangeNotifier;
import com.velvovia.vpn.lifecycle.ReturnAdLifecycleCallbacks;

import java.io.File;

public class AppContext extends Application {
    /**
     * Time in the background after which coming back counts as a return.
     */
    private static final long RETURN_AD_INTERVAL = 30 * 1000L;

    private static AppContext instance;
    private static Handler handler;

    private long connectTime;
    private long lastPausedTime;
    private boolean returnPending;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        FacebookSdk.sdkInitialize(getApplicationContext());
        ReturnAdLifecycleCallbacks.register(this);
        registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        TaskExecutor.getInstance().execute(new NetworkChecker(this).forceRefresh(true));
    }

    /**
     * Posts the Wi-Fi notice when a network that is not trusted is joined; the notifier itself
     * checks that the VPN is connected.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI
                    || !VpnSettings.getInstance().isShowNotification(true)) {
                return;
            }
            WifiChangeNotifier notifier = WifiChangeNotifier.getInstance(context);
            String ssid = AppUtils.getWifiSsid(context);
            if (!TextUtils.isEmpty(ssid) && !WifiChangeNotifier.isTrustedWifi(ssid)) {
                notifier.showWifiChangedNotification();
            }
        }
    };

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static String getFilePath(String name) {
        return new File(instance.getFilesDir(), name).getAbsolutePath();
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public void setLastPausedTime(long lastPausedTime) {
        this.lastPausedTime = lastPausedTime;
    }

    public boolean isReturnPending() {
        return returnPending;
    }

    public void setReturnPending(boolean returnPending) {
        this.returnPending = returnPending;
    }

    /**
     * True once when the app comes back after a while in the background, unless the return was
     * caused by an ad or a share (AdManager) or the user is VIP. A return also marks a fresh
     * return ad as pending.
     */
    public boolean shouldShowReturnAd() {
        if (lastPausedTime <= 0 || System.currentTimeMillis() - lastPausedTime < RETURN_AD_INTERVAL) {
            return false;
        }
        lastPausedTime = 0;
        returnPending = true;
        return !AdManager.isReturnAdSuppressed() && !VpnData.isVip();
    }
}
