/* Stand-in for the maker's rating library. Stored rule (in "vpn.prefs"): every rating card asked
   for counts a visit ("rate_<scene>_count"); the card is due from the second visit on until it
   was shown once ("rate_<scene>_shown"). Ads are off for VIP users. */
package co.allconnected.lib.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.data.VpnData;

public class RateManager {
    private static final int VISITS_BEFORE_RATE = 2;

    public static RateFragment createRateFragment(Context context, String scene) {
        boolean due = shouldShowRate(context, scene);
        SharedPreferences prefs = prefs(context);
        String count = "rate_" + scene + "_count";
        prefs.edit().putInt(count, prefs.getInt(count, 0) + 1).apply();
        if (!due) return null;
        RateFragment fragment = new RateFragment();
        Bundle args = new Bundle();
        args.putString("scene", scene);
        fragment.setArguments(args);
        return fragment;
    }

    // whether the next card asked for is due
    public static boolean shouldShowRate(Context context, String scene) {
        SharedPreferences prefs = prefs(context);
        return !prefs.getBoolean("rate_" + scene + "_shown", false)
                && prefs.getInt("rate_" + scene + "_count", 0) + 1 >= VISITS_BEFORE_RATE;
    }

    public static boolean isAdEnabled(Context context, String scene) {
        return !VpnData.isVip();
    }

    // no full-screen ad over a due rating card
    public static boolean canShowFullAd(Context context, String scene) {
        return isAdEnabled(context, scene) && !shouldShowRate(context, scene);
    }

    static void markShown(Context context, String scene) {
        prefs(context).edit().putBoolean("rate_" + scene + "_shown", true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(VpnManager.PREFS, Context.MODE_PRIVATE);
    }
}
