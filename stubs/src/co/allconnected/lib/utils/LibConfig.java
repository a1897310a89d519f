/* Stand-in for the maker's library: its feature flag, read from the remote-config stand-in
   (key "lib_config", field "enabled", off when absent). */
package co.allconnected.lib.utils;

import co.allconnected.lib.stat.config.RemoteConfig;

import org.json.JSONObject;

public class LibConfig {
    public static boolean isEnabled() {
        JSONObject config = RemoteConfig.getConfig("lib_config");
        return config != null && config.optBoolean("enabled", false);
    }
}
