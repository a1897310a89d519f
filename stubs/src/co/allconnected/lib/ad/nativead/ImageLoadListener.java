/* Stand-in for the maker's ad library: callback for a native ad's picture. */
package co.allconnected.lib.ad.nativead;

import android.graphics.Bitmap;

public interface ImageLoadListener {
    void onImageLoaded(BaseNativeAd ad, Bitmap image);
}
