/* Stand-in for the maker's config library: a config file is read from the app's files dir (where
   a fetched copy would be kept), else (when asked) from assets, else null. */
package co.allconnected.lib.stat.config;

import android.content.Context;

import co.allconnected.lib.VpnManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class ConfigLoader {
    public static String loadJson(String fileName, boolean fromAssets) {
        Context context = VpnManager.getContext();
        if (context == null) return null;
        try {
            File file = new File(context.getFilesDir(), fileName);
            InputStream in;
            if (file.exists()) {
                in = new FileInputStream(file);
            } else if (fromAssets) {
                in = context.getAssets().open(fileName);
            } else {
                return null;
            }
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            in.close();
            return text;
        } catch (IOException e) {
            return null;
        }
    }
}
