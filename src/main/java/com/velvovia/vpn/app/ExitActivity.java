/*
 * Exit confirmation dialog, with a native ad for the "app_exit" scene. Its message depends on
 * whether the VPN is connected when the dialog opens. It reports the choice through the activity
 * result: RESULT_OK for exit or back, and RESULT_CANCELED for cancel.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;

import com.velvovia.vpn.fragment.NativeAdFragment;

import usa.vpn.unblock.proxy.usa.R;

public class ExitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public void onBackPressed() {
        // Back counts as confirming the exit, not as cancelling.
        setResult(RESULT_OK);
        finish();
    }

    void setupViews() {
        // Touching outside finishes without calling setResult, which the caller receives as
        // RESULT_CANCELED.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_exit);
        if (VpnManager.getInstance().isConnected()) {
            ((TextView) findViewById(R.id.textViewMessage)).setText(R.string.exit_connected);
        } else {
            ((TextView) findViewById(R.id.textViewMessage)).setText(R.string.exit_disconnected);
        }
        findViewById(R.id.textViewCancel).setOnClickListener(clickListener);
        findViewById(R.id.textViewExit).setOnClickListener(clickListener);

        NativeAdFragment nativeAdFragment = (NativeAdFragment) getSupportFragmentManager().findFragmentById(R.id.native_ad_fragment);
        if (nativeAdFragment != null) {
            // Applied only when the layout actually holds the fragment.
            nativeAdFragment.setScene("app_exit");
            nativeAdFragment.setBackgroundRes(R.drawable.shape_daily_sign_bonus_dialog_background);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.textViewCancel) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (v.getId() == R.id.textViewExit) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

}
