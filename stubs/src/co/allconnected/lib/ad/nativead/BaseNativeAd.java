/* Stand-in for the maker's ad library: a native ad whose fields the app draws itself. */
package co.allconnected.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.image.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseNativeAd extends BaseAd {
    public String title;
    public String description;
    public String callToAction;
    public String iconUrl;
    public String imageUrl;
    public float rating;
    public Bitmap icon;
    public Bitmap image;
    private final List<View> registeredViews = new ArrayList<>();

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            performClick();
        }
    };

    protected BaseNativeAd(Context context, String placement) {
        super(context, placement);
    }

    // the listener is called only when the icon is there (a null listener just fetches it)
    public void loadIcon(final IconLoadListener listener) {
        if (icon != null) {
            if (listener != null) {
                listener.onIconLoaded(this, icon);
            }
        } else if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.fetch(context, iconUrl, new ImageLoader.Callback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    icon = bitmap;
                    if (listener != null) {
                        listener.onIconLoaded(BaseNativeAd.this, bitmap);
                    }
                }
            });
        }
    }

    public void loadImage(final ImageLoadListener listener) {
        if (image != null) {
            if (listener != null) {
                listener.onImageLoaded(this, image);
            }
        } else if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.fetch(context, imageUrl, new ImageLoader.Callback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    image = bitmap;
                    if (listener != null) {
                        listener.onImageLoaded(BaseNativeAd.this, bitmap);
                    }
                }
            });
        }
    }

    public void registerView(View view) {
        registerView(view, Collections.singletonList(view));
    }

    public void registerView(View view, List<View> clickViews) {
        for (View v : clickViews) {
            v.setOnClickListener(clickListener);
            registeredViews.add(v);
        }
    }

    public void unregisterView() {
        for (View v : registeredViews) {
            v.setOnClickListener(null);
        }
        registeredViews.clear();
    }
}
