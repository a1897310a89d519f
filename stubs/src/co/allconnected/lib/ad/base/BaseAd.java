/* Stand-in for the maker's ad library: an ad of a placement, served by AdLoader. */
package co.allconnected.lib.ad.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.allconnected.lib.ad.AdLoader;

public abstract class BaseAd {
    protected final Context context;
    protected final String placement;
    protected AdListener adListener;
    public String packageName;

    protected BaseAd(Context context, String placement) {
        this.context = context;
        this.placement = placement;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    // only full-screen kinds can be shown on their own
    public boolean show() {
        return false;
    }

    public void destroy() {
        AdLoader.cancelLoad(context, placement);
    }

    public void reload() {
        destroy();
        AdLoader.load(context, placement);
    }

    // a tap on the ad opens the advertised app's store page
    public void performClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(intent.setData(
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    public void notifyClosed() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
