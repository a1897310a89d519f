/*
 * Wraps one private preferences file, "app_settings", behind a lazily created singleton built from
 * the application context, with typed getters and setters per key. Every write goes through
 * edit().apply(), so it lands in memory at once and reaches disk in the background. getToken and
 * getServerList do not touch the file; they read from VpnData and VpnManager.
 */
package com.velvovia.vpn.helper;

import android.content.Context;
import android.content.SharedPreferences;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.data.VpnData;

import com.velvovia.vpn.app.AppContext;

import java.util.List;

/**
 * The app's own settings and counters, kept in one preferences file.
 */
public class SettingsStore {
    private static final String PREFS_NAME = "app_settings";
    private static SettingsStore instance;

    private SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads cannot create two instances. AppContext.getContext must already
     * be set, since the constructor calls getSharedPreferences on it.
     */
    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore(AppContext.getContext());
        }
        return instance;
    }

    /**
     * An absent key gives def; most counters below pass 0.
     */
    private int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // Connect retry dialog counters
    public int getRetryCount(int def) {
        // Unlike the other counters, the default here comes from the caller.
        return getInt("retry_count", def);
    }

    public void setRetryCount(int count) {
        putInt("retry_count", count);
    }

    public int getTimeoutDialogCount() {
        return getInt("timeout_dialog_count", 0);
    }

    public void setTimeoutDialogCount(int count) {
        putInt("timeout_dialog_count", count);
    }

    public int getChangeCount() {
        return getInt("change_count", 0);
    }

    public void setChangeCount(int count) {
        putInt("change_count", count);
    }

    public int getFeedbackCount() {
        return getInt("feedback_count", 0);
    }

    public void setFeedbackCount(int count) {
        putInt("feedback_count", count);
    }

    public int getErrorCount() {
        return getInt("error_count", 0);
    }

    public void setErrorCount(int count) {
        putInt("error_count", count);
    }

    public void setTimeoutCount(int count) {
        putInt("timeout_count", count);
    }

    public int getTimeoutChangeCount() {
        return getInt("timeout_change_count", 0);
    }

    public void setTimeoutChangeCount(int count) {
        putInt("timeout_change_count", count);
    }

    // Connect results
    public int getConnectFailTimes() {
        return getInt("connect_fail_times", 0);
    }

    public void setConnectFailTimes(int times) {
        putInt("connect_fail_times", times);
    }

    public int getConnectSuccessTimes() {
        return getInt("connect_success_times", 0);
    }

    public void setConnectSuccessTimes(int times) {
        putInt("connect_success_times", times);
    }

    /**
     * Stored as a long; 0 until it is first set.
     */
    public long getLastConnectDate() {
        return prefs.getLong("last_connect_date", 0);
    }

    public void setLastConnectDate(long time) {
        prefs.edit().putLong("last_connect_date", time).apply();
    }

    public void setDailyConnectCount(int count) {
        putInt("daily_connect_count", count);
    }

    // One-time notices
    public boolean isReauthorizeShown() {
        return prefs.getBoolean("reauthorize_shown", false);
    }

    public void setReauthorizeShown(boolean shown) {
        putBoolean("reauthorize_shown", shown);
    }

    public boolean isP2pNoticeShown() {
        return prefs.getBoolean("p2p_notice_shown", false);
    }

    public void setP2pNoticeShown(boolean shown) {
        putBoolean("p2p_notice_shown", shown);
    }

    public void setInviteClicked(boolean clicked) {
        putBoolean("invite_clicked", clicked);
    }

    public void setScanShown(boolean shown) {
        putBoolean("scan_shown", shown);
    }

    // Switches of the settings screen
    public boolean isAutoConnectOnBoot() {
        return prefs.getBoolean("auto_connect_on_boot", false);
    }

    public void setAutoConnectOnBoot(boolean enabled) {
        putBoolean("auto_connect_on_boot", enabled);
    }

    /**
     * Reads the "auto_connect_on_app_start" key. The default comes from the caller:
     * MainActivity.tryRefreshConnect passes true, so auto-connect is on until the switch is saved
     * as off.
     */
    public boolean isAutoConnectOnVpnStart(boolean def) {
        return prefs.getBoolean("auto_connect_on_app_start", def);
    }

    public void setAutoConnectOnVpnStart(boolean enabled) {
        putBoolean("auto_connect_on_app_start", enabled);
    }

    // Server picked in the server list; the fastest row has no name
    public void setServerName(String name) {
        // Written under "server_name", the key that getSelectedNodeId reads.
        prefs.edit().putString("server_name", name).apply();
    }

    public void setServerArea(String area) {
        prefs.edit().putString("server_area", area).apply();
    }

    public void setVipServer(boolean vip) {
        putBoolean("vip_server", vip);
    }

    public void setServerSelected(boolean selected) {
        putBoolean("server_selected", selected);
    }

    public String getSelectedNodeId() {
        // Returns an empty string when no name was ever stored.
        return prefs.getString("server_name", "");
    }

    /**
     * True once a server was picked, so the stored VIP choice applies.
     */
    public boolean isVipEnabled() {
        // Reads the "server_selected" flag written by setServerSelected, not "vip_server".
        return prefs.getBoolean("server_selected", false);
    }

    public boolean isVipSelected() {
        return prefs.getBoolean("vip_server", false);
    }

    public boolean isVipServersRefreshed() {
        return prefs.getBoolean("vip_servers_refreshed", false);
    }

    public void setVipServersRefreshed(boolean refreshed) {
        putBoolean("vip_servers_refreshed", refreshed);
    }

    // Traffic figures, in bytes
    public long getLastTraffic() {
        return prefs.getLong("last_traffic", 0);
    }

    public long getUsedTraffic() {
        return prefs.getLong("used_traffic", 0);
    }

    public long getTrafficBalance() {
        return prefs.getLong("traffic_balance", 0);
    }

    // First app link the app was opened with; null until one arrives
    public String getDeepLink() {
        // The null default tells "never set" apart from any stored string.
        return prefs.getString("deep_link", null);
    }

    public void setDeepLink(String link) {
        prefs.edit().putString("deep_link", link).apply();
    }

    public int getConnectMode() {
        return getInt("connect_mode", 0);
    }

    public String getToken() {
        // Null when VpnData.user is not set.
        return VpnData.user != null ? VpnData.user.token : null;
    }

    /**
     * The servers of a user level: VIP levels get the VIP list, the others the free list.
     */
    public List<VpnNode> getServerList(int userLevel) {
        VpnManager manager = VpnManager.getInstance();
        // Level 1 or higher gets getVipServers; 0 or a negative level gets getFreeServers. Both
        // calls pass true.
        return userLevel > 0 ? manager.getVipServers(true) : manager.getFreeServers(true);
    }
}
