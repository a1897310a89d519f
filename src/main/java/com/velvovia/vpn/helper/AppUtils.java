/*
 * Static helpers used across the app for package and metadata lookups, remote configuration,
 * network state, opening other apps and store pages, size and date formatting, Facebook invites
 * and deep links, country flags and VPN node choice. Remote settings come from RemoteConfig.
 * getChannelConfig picks an entry by the manifest channel, and getRemoteConfigString picks one by
 * the network country code. Store and link helpers route through isPackageInstalled to decide
 * whether to target the Play Store app, the Facebook app or a web URL. Deep links are saved once
 * into SettingsStore, either from the launch intent or from a deferred Facebook lookup that
 * answers later.
 */
package com.velvovia.vpn.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.fb.activity.ACFeedbackActivity;
import co.allconnected.lib.stat.config.RemoteConfig;
import co.allconnected.lib.data.VpnData;

import com.facebook.applinks.AppLinkData;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.velvovia.vpn.app.AppContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import usa.vpn.unblock.proxy.usa.R;

public class AppUtils {
    public static final String TAG = AppUtils.class.getSimpleName();
    /**
     * Both formatters use the device default locale; the first appends a numeric zone offset such
     * as +0800 after the seconds.
     */
    public static final SimpleDateFormat dateTimeWithZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Matched as substrings by isTorrentPackage, so the bare entry "torrent" alone flags any
     * package name that contains that word.
     */
    private static String[] torrentPackages = new String[]{
            "com.utorrent.client",
            "hu.tagsoft.ttorrent.lite",
            "com.fgrouptech.kickasstorrents",
            "megabyte.dm",
            "com.vuze.torrent.downloader",
            "dwleee.torrentsearch",
            "com.oidapps.bittorrent",
            "com.delphicoder.flud",
            "com.indris.yifytorrents",
            "com.AndroidA.DroiDownloader",
            "torrent"};
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Returns the manifest meta-data value as text, or "" if the lookup throws. String.valueOf
     * turns a missing key into the text "null", not into "".
     */
    public static String getMetaData(Context context, String key) {
        String metaDataStr = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            metaDataStr = String.valueOf(ai.metaData.get(key));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return metaDataStr;
    }

    public static JSONObject getAppConfig(Context context) {
        JSONObject config = getChannelConfig(context, "app_config");
        return config != null ? config : new JSONObject();
    }

    /**
     * Returns the sub-object of the named remote config for this build's channel, or null when the
     * config is absent or reading it throws.
     */
    public static JSONObject getChannelConfig(Context context, String mode) {
        try {
            JSONObject obj = RemoteConfig.getConfig(mode);
            if (obj != null) {
                String channel = getMetaData(context, "UMENG_CHANNEL");

                // Lower-cased so a channel written in any case matches a lower-case key; a missing
                // channel becomes "null", finds no key and falls back to "google_play".
                channel = channel.toLowerCase(Locale.US);

                if (obj.has(channel)) {
                    return obj.optJSONObject(channel);
                } else {
                    return obj.optJSONObject("google_play");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    /**
     * Falls back to "1.0" only when the package is not found; other exceptions propagate to the
     * caller.
     */
    public static String getVersionName(Context context, String packageName) {
        //获取packagemanager的实例
        String versionName = "1.0";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Null when this app's own package info cannot be read; otherwise the label as the launcher
     * shows it.
     */
    public static String getAppLabel(Context context) {
        String label = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            label = packInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Reads the package name through the application-wide AppContext, so it needs no caller
     * context but does need AppContext to be ready.
     */
    public static String getPackageName() {
        Context context = AppContext.getContext();
        String name = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            name = packInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 获取当前注册网络运营商国家代码
     *
     * @return network country code
     */
    public static String getNetworkCountry(Context context) {
        // Empty string rather than null for a missing context or a missing ISO code, so callers
        // can use the result without null checks.
        if (context == null) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getNetworkCountryIso();
        return (null != country) ? country : "";
    }

    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getNetworkCountryIso();
        // Only a two-letter code is accepted and returned upper-cased, e.g. "us" becomes "US";
        // anything else, including "", gives "??". getRemoteConfigString and getCountryFlagRes
        // expect this form.
        if (country != null && country.length() == 2) {
            return country.toUpperCase(Locale.US);
        } else {
            return "??";
        }
    }

    /**
     * True only when an active network exists and reports itself connected; unlike
     * isWifiConnected, a null context is not handled.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) return false;

        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) return false;

        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
    }

    /**
     * Null when no active network exists or it is not Wi‑Fi. The name comes from the network's
     * extra info, which can include surrounding quotes.
     */
    public static String getWifiSsid(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;

        String ssid = null;
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            ssid = networkInfo.getExtraInfo();
        }

        return ssid;
    }

    public static Intent getWifiSettingsIntent() {
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }

    public static Intent getWirelessSettingsIntent() {
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * Converts with the screen density, e.g. 16 dp at density 2.0 gives 32 px; the fraction is
     * truncated by the int cast.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = AppContext.getContext().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isTorrentClientRunning() {
        try {
            ActivityManager activityManager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 50 running services returned by the system are checked.
            List<ActivityManager.RunningServiceInfo> serviceInfoList = activityManager.getRunningServices(50);
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfoList) {
                if (isTorrentPackage(serviceInfo.service.getPackageName())) {
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True if any entry is a substring of the package name, e.g. "com.example.torrentapp" matches
     * through "torrent".
     */
    private static boolean isTorrentPackage(String packageName) {
        boolean isContain = false;
        for (String item : torrentPackages) {
            if (packageName.contains(item)) {
                isContain = true;
                break;
            }
        }

        return isContain;
    }

    public static void launchApp(Context context, String packageName) {
        try {
            // A package with no launch intent yields null here; the next line then throws, the
            // catch swallows it and nothing starts.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installed apps are launched; otherwise an empty link opens the store listing for the package
     * and a non-empty link is opened as a URL.
     */
    public static void openOrInstallApp(Context context, String packageName, String linkUrl) {
        if (isPackageInstalled(context, packageName)) {
            launchApp(context, packageName);
        } else if (TextUtils.isEmpty(linkUrl)) {
            openMarket(context, packageName);
        } else {
            openUrl(context, linkUrl);
        }
    }

    public static boolean isSameDay(long time) {
        // Today's year, month and day are read before setTime, because setTime overwrites the same
        // Calendar with the given time.
        Calendar calendar = Calendar.getInstance();
        int yearCurr = calendar.get(Calendar.YEAR);
        int monthCurr = calendar.get(Calendar.MONTH);
        int dayCurr = calendar.get(Calendar.DATE);

        calendar.setTime(new Date(time));
        return calendar.get(Calendar.YEAR) == yearCurr
                && calendar.get(Calendar.MONTH) == monthCurr
                && calendar.get(Calendar.DATE) == dayCurr;
    }

    /**
     * Values of ten or more units are shown as whole numbers truncated by integer division; values
     * just over one unit get two decimals. 15728640 bytes gives "15MB", 1536 bytes gives "1.5KB",
     * and exactly 1048576 bytes is not above 1 MB, so it gives "1024KB".
     */
    public static String formatFileSize(long bytes) {
        long T = 1024L * 1024 * 1024 * 1024;
        long G = 1024 * 1024 * 1024;
        long M = 1024 * 1024;
        long K = 1024;
        if (bytes >= 10 * T) {
            return bytes / T + "TB";
        } else if (bytes > 1 * T) {
            return roundToTwoDecimals((float) bytes / T) + "TB";
        } else if (bytes >= 10 * G) {
            return bytes / G + "GB";
        } else if (bytes > 1 * G) {
            return roundToTwoDecimals((float) bytes / G) + "GB";
        } else if (bytes >= 10 * M) {
            return bytes / M + "MB";
        } else if (bytes > 1 * M) {
            return roundToTwoDecimals((float) bytes / M) + "MB";
        } else if (bytes >= 10 * K) {
            return bytes / K + "KB";
        } else {
            // Everything below 10 KB lands here, including values under 1 KB, e.g. 512 bytes gives
            // "0.5KB".
            return roundToTwoDecimals((float) bytes / K) + "KB";
        }
    }

    public static String formatFileSizeWithSuffix(long bytes, String suffix) {
        return formatFileSize(bytes) + suffix;
    }

    private static float roundToTwoDecimals(float value) {
        // Rounds half up to hundredths, e.g. 1.456 becomes 145.6, rounds to 146, then 1.46.
        return Math.round(value * 100) / 100f;
    }

    public static Intent createShareIntent(Context context) {
        final String subText =context.getString(R.string.settings_share_content);
        // The shared text is the localized message, then a CRLF, then this app's Play Store URL;
        // the message alone is the subject.
        final String text = subText + "\r\n" + getPlayStoreUrl(context);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subText);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // NEW_TASK lets the intent be started from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static final String BASE_STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static final String getPlayStoreUrl(Context context) {
        return BASE_STORE_URL + context.getPackageName();
    }

    public static void openUrl(Context context, String url) {
        if (context != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When the Play Store app is installed, the intent is pinned to it for every URL;
                // if it cannot handle the URL, the resulting exception is caught and nothing
                // opens.
                if (isPackageInstalled(context, "com.android.vending")) {
                    intent.setPackage("com.android.vending");
                }
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openMarket(Context context, String packageName) {
        if (context != null) {
            try {
                // Tries the market scheme first; if no app handles it, the catch below retries
                // with the web listing URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                if (isPackageInstalled(context, "com.android.vending")) {
                    intent.setPackage("com.android.vending");
                }
                // NEW_TASK is only needed when starting from a non-Activity context.
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                    if (!(context instanceof Activity)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    anf.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param context     该APP的上下文
     * @param packageName 包名
     * @return true:安装   false:未安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Any failure, including an unknown package name, counts as not installed.
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns the key's text from the remote config named configKey, choosing the entry for the
     * network country code, e.g. "US", and otherwise the "all" entry. When the config, the key or
     * the chosen entry cannot supply a value, the string resource defValueId is used, or "" when
     * defValueId is not positive.
     */
    public static String getRemoteConfigString(String configKey, String key, int defValueId) {
        Context context = AppContext.getContext();
        String value;
        try {
            JSONObject jsonConfig = RemoteConfig.getConfig(configKey);
            if (jsonConfig == null) {
                value = defValueId > 0 ? context.getString(defValueId) : "";
            } else {
                // Read before the country check, so a config without an "all" object throws and
                // falls to the default even when a country entry exists.
                JSONObject allJson = jsonConfig.getJSONObject("all");

                String country = AppUtils.getCountryCode(context);
                JSONObject json = jsonConfig.has(country) ? jsonConfig.getJSONObject(country) : allJson;
                value = json.has(key) ? json.getString(key) : defValueId > 0 ? context.getString(defValueId) : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = defValueId > 0 ? context.getString(defValueId) : "";
        }
        return value;
    }

    public static Intent createFacebookPageIntent(Context context, String pageName) {
        Uri uri;
        // Uses the Facebook app's page scheme when that app is installed, and otherwise the mobile
        // web page.
        if (AppUtils.isPackageInstalled(context, "com.facebook.katana")) {
            uri = Uri.parse("fb://page/" + pageName);
        } else {
            uri = Uri.parse("https://m.facebook.com/" + pageName);
        }

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static boolean isFacebookInviteEnabled() {
        boolean result = false;
        // Requires a known user with a positive id. The remote flag defaults to true when absent,
        // and the dialog must also report that it can be shown.
        if (VpnData.user != null && VpnData.user.userId > 0) {
            JSONObject config = AppUtils.getAppConfig(AppContext.getContext());
            result = config.optBoolean("enable_facebook_invite", true) && AppInviteDialog.canShow();
        }
        return result;
    }

    public static String getFacebookInviteUrl(Context context) {
        // VpnData.user must be non-null; call this only after isFacebookInviteEnabled()
        // returns true. If the meta-data entry is absent, the URL starts with "null".
        return AppUtils.getMetaData(context, "facebook_invite_url") + "?referral=" + VpnData.user.userId;
    }

    public static void showFacebookInvite(Activity activity, String appLinkUrl) {
        AppInviteDialog.show(activity,
                new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .build());
    }

    /**
     * Does nothing once a deep link is stored. Otherwise it saves the link carried by the
     * launching intent, or, if there is none, asks for a deferred app link whose answer arrives
     * later in the callback.
     */
    public static void handleDeepLink(Activity activity) {
        SettingsStore settings = SettingsStore.getInstance();
        String origLink = settings.getDeepLink();
        if (origLink == null) {
            Uri targetUrl = LinkUtils.InboundLink.getTargetUrl(activity, activity.getIntent());
            if (targetUrl != null) {
                saveDeepLink(targetUrl.toString());
            } else {
                AppLinkData.fetchDeferredAppLinkData(activity, new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (appLinkData != null) {
                            Uri deepLinkUri = appLinkData.getTargetUri();
                            if (deepLinkUri != null) {
                                saveDeepLink(deepLinkUri.toString());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks again for an empty stored link before writing, because the deferred callback can
     * arrive after another link was saved; the first saved link is kept.
     */
    private static void saveDeepLink(String uriString) {
        SettingsStore settings = SettingsStore.getInstance();
        if (TextUtils.isEmpty(settings.getDeepLink())) {
            settings.setDeepLink(uriString);
        }
    }

    /**
     * Matches case-insensitively, e.g. "gb" gives flag_gb; null, wrong-length or unlisted codes
     * give flag_default.
     */
    public static int getCountryFlagRes(String countryCode) {
        if (countryCode != null && countryCode.length() == 2) {
            switch (countryCode.toUpperCase(Locale.US)) {
                case "US":
                    return R.drawable.flag_us;
                case "GB":
                    return R.drawable.flag_gb;
                case "DE":
                    return R.drawable.flag_de;
                case "FR":
                    return R.drawable.flag_fr;
                case "JP":
                    return R.drawable.flag_jp;
                case "CA":
                    return R.drawable.flag_ca;
                case "AU":
                    return R.drawable.flag_au;
                case "RU":
                    return R.drawable.flag_ru;
                case "IT":
                    return R.drawable.flag_it;
                case "ES":
                    return R.drawable.flag_es;
                case "HK":
                    return R.drawable.flag_hk;
                case "KR":
                    return R.drawable.flag_kr;
                case "IN":
                    return R.drawable.flag_in;
                case "NL":
                    return R.drawable.flag_nl;
                case "TW":
                    return R.drawable.flag_tw;
                case "SG":
                    return R.drawable.flag_sg;
                case "BR":
                    return R.drawable.flag_br;
                case "AT":
                    return R.drawable.flag_at;
                case "DZ":
                    return R.drawable.flag_dz;
                case "CZ":
                    return R.drawable.flag_cz;
                case "IE":
                    return R.drawable.flag_ie;
                case "AR":
                    return R.drawable.flag_ar;
                case "NZ":
                    return R.drawable.flag_nz;
                case "AE":
                    return R.drawable.flag_ae;
                case "SA":
                    return R.drawable.flag_sa;
                case "CH":
                    return R.drawable.flag_ch;
            }
        }

        return R.drawable.flag_default;
    }

    public static VpnNode getVpnNode() {
        return getVpnNode(null);
    }

    /**
     * Asks VpnManager for a node, passing the current node (null for a fresh pick), the stored
     * token, connect mode and the server list for the user's level, and whether a non-empty token
     * exists.
     */
    public static VpnNode getVpnNode(VpnNode currentNode) {
        SettingsStore settings = SettingsStore.getInstance();
        String token = settings.getToken();
        return VpnManager.selectNode(currentNode, token, settings.getConnectMode(), settings.getServerList(VpnData.getUserLevel()), !TextUtils.isEmpty(token));
    }

    public static String getFeedbackEmail() {
        return AppContext.getContext().getString(R.string.feedback_email);
    }

    /**
     * No NEW_TASK flag is added, so the context should be an Activity.
     */
    public static void openFeedback(Context context) {
        Intent intent = new Intent(context, ACFeedbackActivity.class);
        context.startActivity(intent);
    }
}
