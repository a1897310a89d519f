/*
 * Offers several ways to share the app's store link or its installed APK, and hides the three
 * app-specific share buttons whose packages are not installed. Every button goes through one click
 * listener, which marks a click, calls AdManager.suppressNextAd and then picks a share method by
 * view id. Each share method logs its own stat event once it has started the share. The clicked
 * and pendingBonus flags tie a click to the lifecycle: onStop turns a click into a pending bonus,
 * and the next onStart logs the request_bonus event once.
 */
package com.velvovia.vpn.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import co.allconnected.lib.stat.StatTracker;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.helper.AppUtils;

import java.io.File;

import usa.vpn.unblock.proxy.usa.R;

public class ShareActivity extends BaseActivity {

    /**
     * Set by onStop after a click and cleared by the next onStart, so request_bonus is logged at
     * most once for each click followed by a stop.
     */
    private boolean pendingBonus;
    /**
     * Set by every share click and cleared only in onStop; copying the link does not leave the
     * screen, so its flag stays set until the user next leaves the activity.
     */
    private boolean clicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // When its package is missing, an app-specific button is hidden rather than left without a
        // listener, so every visible button has the shared listener.
        if (!AppUtils.isPackageInstalled(this, "com.facebook.orca")) {
            findViewById(R.id.tv_messenger_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_messenger_share).setOnClickListener(shareClickListener);
        }

        if (!AppUtils.isPackageInstalled(this, "com.facebook.katana")) {
            findViewById(R.id.tv_facebook_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_facebook_share).setOnClickListener(shareClickListener);
        }

        if (!AppUtils.isPackageInstalled(this, "com.whatsapp")) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(shareClickListener);
        }
        // These three targets get no install check and are always shown.
        findViewById(R.id.tv_bluetooth_share).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_copy_link).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(shareClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from a share target: report the bonus request
        if (pendingBonus) {
            pendingBonus = false;
            StatTracker.logEvent(this, "stat_4_2_0_share", "action", "request_bonus");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a stop that follows a click arms the bonus; going to the background and back
        // without clicking logs nothing.
        if (clicked) {
            clicked = false;
            pendingBonus = true;
        }
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AdManager.suppressNextAd();

            // Set before the dispatch, so it stays set even when the chosen share method then
            // fails or shows nothing.
            clicked = true;
            switch (v.getId()) {
                case R.id.tv_messenger_share:
                    shareMessenger();
                    break;

                case R.id.tv_facebook_share:
                    shareFacebook();
                    break;

                case R.id.tv_whatsapp_share:
                    shareWhatsapp();
                    break;

                case R.id.tv_bluetooth_share:
                    shareBluetooth();
                    break;

                case R.id.tv_copy_link:
                    copyLink();
                    break;

                case R.id.tv_more_share:
                    shareMore();
                    break;
            }
        }
    };

    private void shareMessenger() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The shared text is the plain store URL, and the intent is pinned to the one package that
        // onCreate wires up only when it is installed.
        shareIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.getPlayStoreUrl(this));
        shareIntent.setType("text/plain");
        shareIntent.setPackage("com.facebook.orca");

        startActivity(shareIntent);
        StatTracker.logEvent(this, "stat_4_2_0_share", "action", "click_messenger");
    }

    private void shareFacebook() {
        ShareDialog shareDialog = new ShareDialog(this);
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(AppUtils.getPlayStoreUrl(this)))
                .build();

        // The click stat is logged only when the dialog can show this content; otherwise nothing
        // appears, though clicked is already set.
        if (shareDialog.canShow(linkContent)) {
            shareDialog.show(linkContent);
            StatTracker.logEvent(this, "stat_4_2_0_share", "action", "click_facebook");
        }
    }

    private void shareWhatsapp() {
        Intent intent = AppUtils.createShareIntent(this);
        intent.setPackage("com.whatsapp");

        // The stat call sits inside the try after startActivity, so a failed launch prints the
        // error and logs nothing.
        try {
            startActivity(intent);
            StatTracker.logEvent(this, "stat_4_2_0_share", "action", "click_whatsapp");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Sends the installed APK file to the given app
    private void shareApkVia(String packageName, String statLabel) {
        // A null URI, from a missing file or a failed lookup, makes the whole method do nothing,
        // including the stat.
        Uri uri = getApkUri();
        if (uri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setPackage(packageName);

            startActivity(shareIntent);
            StatTracker.logEvent(this, "stat_4_2_0_share", "action", statLabel);
        }
    }

    private void shareBluetooth() {
        // Any Throwable from building or launching the APK intent is printed and swallowed, and no
        // stat is logged.
        try {
            shareApkVia("com.android.bluetooth", "click_bluetooth");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip is labelled with the app name and holds the store URL; the toast is the only
        // feedback, since no other screen opens.
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), AppUtils.getPlayStoreUrl(this));
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, R.string.share_copy_link_toast, Toast.LENGTH_LONG).show();
        StatTracker.logEvent(this, "stat_4_2_0_share", "action", "click_copy");
    }

    private void shareMore() {
        Intent shareIntent = AppUtils.createShareIntent(this);

        // The chooser lets the user pick any app that handles the intent from
        // AppUtils.createShareIntent, and it is titled with the settings_share string.
        Intent chooser = Intent.createChooser(shareIntent, getString(R.string.settings_share));
        startActivity(chooser);
        StatTracker.logEvent(this, "stat_4_2_0_share", "action", "click_more");
    }

    private Uri getApkUri() {
        try {
            // Looks up the installed path of this app's own package so the APK file itself can be
            // shared; null is returned when that file is absent or the lookup throws.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            File apkFile = new File(appInfo.sourceDir);
            if (apkFile.exists()) {
                return Uri.fromFile(apkFile);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
