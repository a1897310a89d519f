/* Stand-in for the maker's ad library: ad event listener. */
package co.allconnected.lib.ad.base;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
