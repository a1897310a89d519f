/* Stand-in for the maker's ad library: the kind of native ad that renders its own view. No network
   serving it is rebuilt, so it is never served; it exists for the app's instanceof checks. */
package co.allconnected.lib.ad.nativead;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewNativeAd extends BaseNativeAd {

    protected ViewNativeAd(Context context, String placement) {
        super(context, placement);
    }

    public abstract View getAdView();

    public abstract void show(ViewGroup container);
}
