/* Stand-in for the maker's ad library: the AdMob kind of native ad. The network is not rebuilt,
   so this kind is never served; it exists for the app's instanceof checks. */
package co.allconnected.lib.ad.nativead;

import android.content.Context;
import android.view.ViewGroup;

public abstract class AdmobNativeAd extends BaseNativeAd {

    protected AdmobNativeAd(Context context, String placement) {
        super(context, placement);
    }

    public abstract void showInLayout(ViewGroup layout, int installLayoutId, int contentLayoutId);
}
