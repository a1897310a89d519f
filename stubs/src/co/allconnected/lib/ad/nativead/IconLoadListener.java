/* Stand-in for the maker's ad library: callback for a native ad's icon. */
package co.allconnected.lib.ad.nativead;

import android.graphics.Bitmap;

public interface IconLoadListener {
    void onIconLoaded(BaseNativeAd ad, Bitmap icon);
}
