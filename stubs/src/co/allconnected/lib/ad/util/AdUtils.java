/* Stand-in for the maker's ad library utilities. */
package co.allconnected.lib.ad.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AdUtils {

    // opens the mail app with a message to the given address
    public static void sendFeedback(Context context, String email) {
        try {
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
        } catch (ActivityNotFoundException e) {
            Log.w("AdUtils", "no mail app", e);
        }
    }
}
