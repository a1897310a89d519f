/* Stand-in for the maker's ad library: the screen showing a full-screen home ad (picture, icon,
   title, text, call to action, close). Views are built in code. */
package co.allconnected.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.allconnected.lib.ad.full.FullScreenNativeAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.ad.nativead.IconLoadListener;
import co.allconnected.lib.ad.nativead.ImageLoadListener;

import java.util.Arrays;

public class HomeAdActivity extends Activity {
    private static FullScreenNativeAd pendingAd;
    private FullScreenNativeAd ad;

    public static void start(Context context, FullScreenNativeAd ad) {
        pendingAd = ad;
        context.startActivity(new Intent(context, HomeAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = pendingAd;
        pendingAd = null;
        if (ad == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView close = new TextView(this);
        close.setText("\u2715");
        close.setTextSize(24);
        close.setPadding(32, 32, 32, 32);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(-2, -2);
        closeParams.gravity = Gravity.END;
        layout.addView(close, closeParams);
        final ImageView picture = new ImageView(this);
        picture.setAdjustViewBounds(true);
        layout.addView(picture);
        final ImageView icon = new ImageView(this);
        layout.addView(icon, new LinearLayout.LayoutParams(192, 192));
        TextView title = new TextView(this);
        title.setText(ad.title);
        title.setTextSize(20);
        layout.addView(title);
        TextView description = new TextView(this);
        description.setText(ad.description);
        layout.addView(description);
        Button action = new Button(this);
        action.setText(ad.callToAction);
        layout.addView(action);
        setContentView(layout);

        ad.loadImage(new ImageLoadListener() {
            @Override
            public void onImageLoaded(BaseNativeAd nativeAd, Bitmap image) {
                picture.setImageBitmap(image);
            }
        });
        ad.loadIcon(new IconLoadListener() {
            @Override
            public void onIconLoaded(BaseNativeAd nativeAd, Bitmap bitmap) {
                icon.setImageBitmap(bitmap);
            }
        });
        ad.registerView(layout, Arrays.<View>asList(picture, icon, action));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null && isFinishing()) {
            ad.unregisterView();
            ad.notifyClosed();
        }
    }
}
