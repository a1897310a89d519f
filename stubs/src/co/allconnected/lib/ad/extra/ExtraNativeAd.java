/* Stand-in for the maker's ad library: the "extra" kind of native ad. Never served; it exists for
   the app's instanceof checks. */
package co.allconnected.lib.ad.extra;

import android.content.Context;

import co.allconnected.lib.ad.nativead.BaseNativeAd;

public abstract class ExtraNativeAd extends BaseNativeAd {

    protected ExtraNativeAd(Context context, String placement) {
        super(context, placement);
    }
}
