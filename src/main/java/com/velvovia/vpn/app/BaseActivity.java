package com.velvovia.vpn.app;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Back finishes the screen; unless canFinish() says it may go at once, the leave ad is tried
     * first.
     */
    @Override
    public void onBackPressed() {
        if (!canFinish()) {
            showBackAd();
        }
        finish();
    }

    /**
     * Shows the ad for leaving this screen; true when one was shown.
     */
    protected boolean showBackAd() {
        return false;
    }

    protected boolean canFinish() {
        return false;
    }
}
