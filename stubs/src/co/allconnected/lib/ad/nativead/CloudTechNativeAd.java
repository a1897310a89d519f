/* Stand-in for the maker's ad library: the CloudTech kind of native ad. The network is not rebuilt,
   so this kind is never served; it exists for the app's instanceof checks. */
package co.allconnected.lib.ad.nativead;

import android.content.Context;

import com.cloudtech.ads.core.CTAdvanceNative;

public abstract class CloudTechNativeAd extends BaseNativeAd {

    protected CloudTechNativeAd(Context context, String placement) {
        super(context, placement);
    }

    public abstract CTAdvanceNative getNativeAd();
}
