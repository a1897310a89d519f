/* Stand-in for the maker's ad library image loader: shows the placeholder, then the bitmap fetched
   off the main thread (from a URL, or from the app's assets for file:///android_asset/ URLs). */
package co.allconnected.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import co.allconnected.lib.utils.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // the last url asked for each view, so a late bitmap never replaces a newer one
    private static final Map<ImageView, String> requests = new WeakHashMap<>();

    public interface Callback {
        void onLoaded(Bitmap bitmap);
    }

    public static void load(Fragment fragment, String url, ImageView view, int placeholderId) {
        load(fragment.getContext(), url, view, placeholderId);
    }

    public static void load(Context context, final String url, final ImageView view, int placeholderId) {
        view.setImageResource(placeholderId);
        requests.put(view, url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        fetch(context, url, new Callback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                if (url.equals(requests.get(view))) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    // downloads the bitmap off the main thread; the callback runs on the main thread, only on success
    public static void fetch(final Context context, final String url, final Callback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in;
                    if (url.startsWith(ASSET_PREFIX)) {
                        in = context.getAssets().open(url.substring(ASSET_PREFIX.length()));
                    } else {
                        URLConnection connection = new URL(url).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        in = connection.getInputStream();
                    }
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.w("ImageLoader", "cannot load " + url, e);
                }
                final Bitmap result = bitmap;
                if (result != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(result);
                        }
                    });
                }
            }
        });
    }
}
