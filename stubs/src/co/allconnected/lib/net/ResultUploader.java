/* Stand-in for the maker's library: POSTs a JSON result to the given URL, or to "vpn.prefs" key
   "upload_url" when it is empty; with neither the result is only logged. Runs on the caller's
   thread (a background one). */
package co.allconnected.lib.net;

import android.text.TextUtils;
import android.util.Log;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.stat.util.ErrorReporter;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResultUploader {
    private static final ResultUploader instance = new ResultUploader();

    public static ResultUploader getInstance() {
        return instance;
    }

    public void upload(String url, JSONObject result) {
        String target = TextUtils.isEmpty(url) ? VpnManager.getPrefs().getString("upload_url", null) : url;
        if (TextUtils.isEmpty(target)) {
            Log.i(StatTracker.TAG, "result " + result);
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(result.toString().getBytes("UTF-8"));
            out.close();
            Log.i(StatTracker.TAG, "result upload " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }
}
