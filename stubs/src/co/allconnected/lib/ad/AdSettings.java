/* Stand-in for the maker's ad library settings. */
package co.allconnected.lib.ad;

public class AdSettings {
    // when set, ad screens are left as soon as they are paused
    public static boolean closeAdOnPause;
}
