/* Stand-in for the maker's ad library: the full-screen kind of home ad, served for full placements
   and shown in HomeAdActivity. */
package co.allconnected.lib.ad.full;

import android.content.Context;

import co.allconnected.lib.ad.HomeAdActivity;
import co.allconnected.lib.ad.nativead.HomeAd;

import org.json.JSONObject;

public class FullScreenNativeAd extends HomeAd {

    public FullScreenNativeAd(Context context, String placement, JSONObject entry) {
        super(context, placement, entry);
    }

    // a shown ad is used up: the placement needs a new load
    @Override
    public boolean show() {
        destroy();
        HomeAdActivity.start(context, this);
        return true;
    }
}
