/* Stand-in for the maker's error reporting: the crash server is not rebuilt, errors are written
   to the Android log under the analytics tag. */
package co.allconnected.lib.stat.util;

import android.util.Log;

import co.allconnected.lib.stat.StatTracker;

public class ErrorReporter {
    public static void report(Throwable e) {
        Log.e(StatTracker.TAG, "error", e);
    }

    public static boolean isDebug() {
        return Log.isLoggable(StatTracker.TAG, Log.DEBUG);
    }
}
