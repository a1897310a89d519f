/* Stand-in for the maker's analytics library: the analytics server is not rebuilt, events are
   written to the Android log under tag TAG. */
package co.allconnected.lib.stat;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class StatTracker {
    public static final String TAG = "AcLib";

    public static void logEvent(Context context, String id) {
        Log.i(TAG, "event " + id);
    }

    public static void logEvent(Context context, String id, String key, String value) {
        Log.i(TAG, "event " + id + " {" + key + "=" + value + "}");
    }

    public static void logEvent(Context context, String id, Map<String, String> params) {
        Log.i(TAG, "event " + id + " " + params);
    }

    public static void logEventValue(Context context, String id, String value) {
        Log.i(TAG, "event " + id + " " + value);
    }

    public static void logValueEvent(Context context, String id, Map<String, String> params, int value) {
        Log.i(TAG, "event " + id + " " + params + " value=" + value);
    }
}
