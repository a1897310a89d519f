/* Stand-in for the maker's library: JSON to objects, handed on to Gson (null for null or bad
   JSON). */
package co.allconnected.lib.stat.json;

import co.allconnected.lib.stat.util.ErrorReporter;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonParser {
    public static <T> T parse(String json, Class<T> type) {
        if (json == null) return null;
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            ErrorReporter.report(e);
            return null;
        }
    }
}
