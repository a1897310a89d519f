/*
 * Reads the "house_ads" config object, picks the entry for one scene and parses it into
 * HouseAdData. It returns null when the config or that scene is missing. The data object then logs
 * show and click events under its app name, checks whether its package is installed, and opens
 * HouseAdActivity with the scene as an extra.
 */
package com.velvovia.vpn.ads;

import android.content.Context;
import android.content.Intent;

import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.stat.config.RemoteConfig;
import co.allconnected.lib.stat.json.JsonParser;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.helper.AppUtils;

import org.json.JSONObject;

/**
 * House ads: the app's own promotion of other apps, one per scene, from the "house_ads" config
 * (house_ads.json shipped in assets): {"start": {...}, "disconnected": {...}, "speedtest": {...},
 * "default": {...}} with the HouseAdData fields.
 */
public class HouseAdManager {
    private static final String CONFIG_KEY = "house_ads";

    public static HouseAdData getStartAd() {
        return getAd("start");
    }

    public static HouseAdData getDisconnectedAd() {
        return getAd("disconnected");
    }

    public static HouseAdData getSpeedTestAd() {
        return getAd("speedtest");
    }

    public static HouseAdData getDefaultAd() {
        return getAd("default");
    }

    private static HouseAdData getAd(String scene) {
        JSONObject config = RemoteConfig.getConfig(CONFIG_KEY);
        // optJSONObject gives null for a missing key or a non-object value, so an absent scene
        // yields null instead of an exception.
        JSONObject ad = config == null ? null : config.optJSONObject(scene);
        // The entry is turned back into a string because the parser takes JSON text and a target
        // class.
        return ad == null ? null : JsonParser.parse(ad.toString(), HouseAdData.class);
    }

    public static class HouseAdData {
        public String title;
        public String content;
        public String appName;
        public String buttonText;
        public boolean fullScreen;
        public int skipSeconds;
        public String iconUrl;
        public String imageUrl;
        public String packageName;

        /**
         * Show and click events share the "house_ad" category and differ only by action, with the
         * app name as the label.
         */
        public void recordShow() {
            StatTracker.logEvent(AppContext.getInstance(), "house_ad", "show", appName);
        }

        public void recordClick() {
            StatTracker.logEvent(AppContext.getInstance(), "house_ad", "click", appName);
        }

        public boolean isInstalled() {
            return AppUtils.isPackageInstalled(AppContext.getInstance(), packageName);
        }

        // opens the house ad screen for the scene the app was offered in
        public void showApp(String scene) {
            Context context = AppContext.getInstance();
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context, not from an activity.
            context.startActivity(new Intent(context, HouseAdActivity.class).putExtra("scene", scene)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
