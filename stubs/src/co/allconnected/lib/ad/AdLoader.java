/* Stand-in for the maker's ad library loader. Ad networks are not rebuilt: it serves the maker's own
   "home" ads from the local ad config (remote-config key "ad_config": placement name -> ad). A
   placement whose name ends in "_full" or "_return" gets the full-screen kind. No config, no ads.
   The config is local, so a load is done at once and asking for an ad loads it when needed. */
package co.allconnected.lib.ad;

import android.content.Context;

import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.full.FullScreenNativeAd;
import co.allconnected.lib.ad.nativead.HomeAd;
import co.allconnected.lib.stat.config.RemoteConfig;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdLoader {
    private static final String CONFIG_KEY = "ad_config";
    // loaded ads by placement, touched on the main thread only; they belong to one running app
    private static final Map<String, BaseAd> ads = new HashMap<>();
    private static Context appContext;

    // loads every configured placement
    public static void init(Context context) {
        JSONObject config = RemoteConfig.getConfig(CONFIG_KEY);
        if (config != null) {
            Iterator<String> placements = config.keys();
            while (placements.hasNext()) {
                load(context, placements.next());
            }
        }
    }

    public static JSONObject getPlacementConfig(String placement) {
        JSONObject config = RemoteConfig.getConfig(CONFIG_KEY);
        return config == null ? null : config.optJSONObject(placement);
    }

    public static List<String> getAdIds(String placement) {
        JSONObject entry = getPlacementConfig(placement);
        return entry == null ? Collections.<String>emptyList()
                : Collections.singletonList(entry.optString("packageName"));
    }

    // a placement no longer configured loses its ad
    public static void load(Context context, String placement) {
        Context app = context.getApplicationContext();
        if (app != appContext) {
            appContext = app;
            ads.clear();
        }
        JSONObject entry = getPlacementConfig(placement);
        if (entry == null) {
            ads.remove(placement);
            return;
        }
        if (ads.containsKey(placement)) {
            return;
        }
        HomeAd ad = placement.endsWith("_full") || placement.endsWith("_return")
                ? new FullScreenNativeAd(app, placement, entry)
                : new HomeAd(app, placement, entry);
        ads.put(placement, ad);
        // fetch the creatives now, as a network would before reporting the ad loaded
        ad.loadIcon(null);
        ad.loadImage(null);
    }

    public static void load(Context context, String placement, String[] positions) {
        load(context, placement);
    }

    public static void loadAd(Context context, String placement, String[] positions) {
        load(context, placement);
    }

    public static void preload(Context context, String placement, String format) {
        load(context, placement);
    }

    public static void preloadAd(Context context, String placement, String[] positions) {
        load(context, placement);
    }

    public static void loadAdById(Context context, String placement, String id) {
        if (getAdIds(placement).contains(id)) {
            load(context, placement);
        }
    }

    public static BaseAd getAd(Context context, String placement) {
        load(context, placement);
        return ads.get(placement);
    }

    public static BaseAd getAd(Context context, String placement, boolean a, boolean b) {
        return getAd(context, placement);
    }

    public static BaseAd getLoadedAd(Context context, String placement) {
        return getAd(context, placement);
    }

    public static BaseAd getCachedAd(Context context, String placement) {
        return getAd(context, placement);
    }

    public static BaseAd queryAd(Context context, String placement, boolean a, boolean b) {
        return getAd(context, placement);
    }

    // drops the placement's ad: the next ask serves a fresh one
    public static void cancelLoad(Context context, String placement) {
        ads.remove(placement);
    }
}
