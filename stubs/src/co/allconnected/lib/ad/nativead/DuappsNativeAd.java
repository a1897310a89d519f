/* Stand-in for the maker's ad library: the DuApps kind of native ad. The network is not rebuilt,
   so this kind is never served; it exists for the app's instanceof checks. */
package co.allconnected.lib.ad.nativead;

import android.content.Context;
public abstract class DuappsNativeAd extends BaseNativeAd {

    protected DuappsNativeAd(Context context, String placement) {
        super(context, placement);
    }

    public abstract long getPlacementId();
}
