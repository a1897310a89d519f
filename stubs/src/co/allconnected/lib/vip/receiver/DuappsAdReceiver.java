/* Stand-in for the maker's DuApps ad state receiver. DuApps ads are not served here, so the state
   is only logged. */
package co.allconnected.lib.vip.receiver;

import android.util.Log;

public class DuappsAdReceiver {

    public static void notifyAdState(String placement, boolean loaded) {
        Log.d("DuappsAdReceiver", placement + " ad loaded: " + loaded);
    }
}
