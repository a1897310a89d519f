/*
 * Shows the app version and handles three kinds of tap. The version label opens the app's own
 * store listing, and the privacy label opens the privacy policy screen. Repeated taps on the app
 * icon open a hidden menu, using a counter that onStart and the click handler share.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.velvovia.vpn.dialog.DevMenu;
import com.velvovia.vpn.helper.AppUtils;

import usa.vpn.unblock.proxy.usa.R;

public class AboutActivity extends BaseActivity {
    private int clickCount = 0;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resetting here means all the icon taps must happen within one visible session; leaving
        // the screen and coming back starts the count again.
        clickCount = 0;
    }

    private void setupViews() {
        String currentVersion = "V " + AppUtils.getAppVersionName(this);
        ((TextView) findViewById(R.id.textViewCurrentVersion)).setText(currentVersion);

        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
        findViewById(R.id.imageViewAppIcon).setOnClickListener(clickListener);
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The id checks come first, so only icon taps increment the counter. The sixth tap is
            // the first to open the menu, and each later tap in the same session opens it again.
            if (id == R.id.textViewVersion) {
                AppUtils.openMarket(AboutActivity.this, getPackageName());
            } else if (id == R.id.textViewPrivacyPolicy) {
                openPrivacyPolicy();
            } else if (id == R.id.imageViewAppIcon && ++clickCount > 5) {
                // Tapping the app icon more than five times opens the hidden menu
                DevMenu.show(AboutActivity.this);
            }
        }
    };

}
