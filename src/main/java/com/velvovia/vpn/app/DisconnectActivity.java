/*
 * Confirmation dialog for ending the VPN session, which closes when touched outside. VIP users see
 * a title, and others see a traffic figure taken from the stored traffic balance. In onStart, the
 * sign of a data-usage delta drives a progress-bar animation. Both buttons close the dialog, and
 * only the disconnect button ends a connected session first.
 */
package com.velvovia.vpn.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.data.VpnData;

import com.velvovia.vpn.fragment.NativeAdFragment;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.SettingsStore;
import com.velvovia.vpn.view.ProgressView;

import usa.vpn.unblock.proxy.usa.R;

public class DisconnectActivity extends BaseActivity {
    public static final String TAG = DisconnectActivity.class.getSimpleName();
    private TextView dataUsedText;
    private ProgressView progressView;
    private long initialTraffic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(true);
        setContentView(R.layout.activity_disconnect_dialog);
        initViews();
    }

    private long getDataUsed() {
        long lastTraffic = SettingsStore.getInstance().getLastTraffic();
        long usedTraffic = SettingsStore.getInstance().getUsedTraffic();
        // Difference between two stored traffic counters. Only its sign is used, and it is
        // negative when the last reading exceeds the used total.
        return usedTraffic - lastTraffic;
    }

    private void initViews() {
        dataUsedText = (TextView) findViewById(R.id.disconnect_data_used_tv);
        progressView = (ProgressView) findViewById(R.id.disconnect_progress_view);
        progressView.setMaxCount(100);
        // The bar starts full, so the animation can only move it down.
        progressView.setCurrentCount(100);

        findViewById(R.id.disconnect_cancel_bt).setOnClickListener(clickListener);
        findViewById(R.id.disconnect_button).setOnClickListener(clickListener);
        NativeAdFragment fragment = (NativeAdFragment) getSupportFragmentManager().findFragmentById(R.id.disconnect_native_ad_fragment);
        if (fragment != null) {
            fragment.setScene("vpn_disconnected");
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.disconnect_button) {
                if (VpnManager.getInstance().isConnected()) {
                    VpnManager.getInstance().disconnect();
                }
            }
            // Runs for both cancel and disconnect.
            finish();
        }
    };

    //倒计时，这里采用5s倒计时，只是为了显示动画
    private void startCountdown() {
        CountDownTimer timer = new CountDownTimer(5000, 10) {
            private float currentCount;

            @Override
            public void onTick(long millisUntilFinished) {
                currentCount = progressView.getCurrentCount();
                // From a full bar, a non-negative delta leaves the bar at 100. A negative delta
                // lowers it by 3 each 10 ms tick: 100, 97, … 31. The next step to 28 fails the
                // check below, so the bar rests at 31 after about a quarter second.
                if (initialTraffic >= 0 && currentCount < 100) {
                    currentCount += 3;
                } else if (initialTraffic < 0 && currentCount > 30) {
                    currentCount -= 3;
                }

                if (currentCount > 30) {
                    progressView.setCurrentCount(currentCount);
                }

            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (VpnData.isVip()) {
            findViewById(R.id.disconnect_title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.disconnect_data_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.disconnect_title_layout).setVisibility(View.GONE);
            findViewById(R.id.disconnect_data_layout).setVisibility(View.VISIBLE);
        }

        // Recomputed on every start, and the countdown is started again.
        initialTraffic = getDataUsed();
        // The balance is negated before display, so a positive balance shows in red and a zero or
        // negative one in the theme color. The absolute size is formatted either way.
        showDataUsed(-SettingsStore.getInstance().getTrafficBalance());
        startCountdown();
    }

    private void showDataUsed(long bytes) {
        String dataUsed = AppUtils.formatFileSize(Math.abs(bytes));

        int color = bytes < 0 ? Color.RED : getResources().getColor(R.color.theme_title_color);
        dataUsedText.setTextColor(color);
        dataUsedText.setText(dataUsed);
    }

}
