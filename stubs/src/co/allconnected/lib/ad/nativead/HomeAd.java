/* Stand-in for the maker's ad library: the maker's own "home" ad, read from the ad config entry
   {title, description, callToAction, iconUrl, imageUrl, packageName, rating}. */
package co.allconnected.lib.ad.nativead;

import android.content.Context;

import org.json.JSONObject;

public class HomeAd extends BaseNativeAd {

    public HomeAd(Context context, String placement, JSONObject entry) {
        super(context, placement);
        title = entry.optString("title");
        description = entry.optString("description");
        callToAction = entry.optString("callToAction");
        iconUrl = entry.optString("iconUrl");
        imageUrl = entry.optString("imageUrl");
        packageName = entry.optString("packageName");
        rating = (float) entry.optDouble("rating", 0);
    }
}
