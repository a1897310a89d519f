/* Stand-in for the maker's ad library: the Facebook Audience Network kind of native ad. The
   network is not rebuilt, so this kind is never served; it exists for the app's instanceof checks. */
package co.allconnected.lib.ad.nativead;

import android.content.Context;

import com.facebook.ads.NativeAd;

public abstract class FacebookNativeAd extends BaseNativeAd {

    protected FacebookNativeAd(Context context, String placement) {
        super(context, placement);
    }

    public abstract NativeAd getNativeAd();
}
