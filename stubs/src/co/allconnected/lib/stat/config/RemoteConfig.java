/* Stand-in for the maker's remote config: the config server is not rebuilt, a key's JSON object
   is read from "<key>.json" in the files dir, else in assets, else null. */
package co.allconnected.lib.stat.config;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    public static JSONObject getConfig(String key) {
        String json = ConfigLoader.loadJson(key + ".json", true);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
