/*
 * Runs a quick network speed test on screen and shows live traffic rates alongside it. A
 * once-a-second loop turns TrafficStats byte-count differences into upload and download rates for
 * the chart, while a test run started from the button sends progress and speed samples through a
 * listener back to the UI handler. A timeout check and an error counter can abort a run. Both
 * success and failure start a background ping of two hosts whose outcome is saved, with a summary
 * of the run, as a JSON record in a private file. Saved records are later sent one by one by the
 * static upload path, which rewrites the file under the same class-level lock the saver uses.
 * testState, testing and speedDetected are shared by the click handler, the listener callbacks and
 * the timeout check, and onStart must run before a test starts because it creates the runner.
 */
package com.velvovia.vpn.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.allconnected.lib.VpnManager;
import com.velvovia.vpn.helper.FileUtils;
import co.allconnected.lib.utils.TaskExecutor;
import co.allconnected.lib.utils.VpnStatusAction;
import com.velvovia.vpn.helper.SettingsStore;
import co.allconnected.lib.net.ResultUploader;
import co.allconnected.lib.stat.StatTracker;

import com.velvovia.vpn.ads.HouseAdManager;
import com.velvovia.vpn.ads.HouseAdManager.HouseAdData;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.diagnose.DiagnoseHelper;
import com.velvovia.vpn.diagnose.SpeedMath;
import com.velvovia.vpn.diagnose.SpeedTestListener;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.utils.PingUtils;
import com.velvovia.vpn.view.ChartView;
import com.velvovia.vpn.view.PanelView;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import usa.vpn.unblock.proxy.usa.R;

public class SpeedTestFragment extends Fragment {

    /**
     * Counts one-second checks made while no progress has been seen; startSpeedTest and
     * resetTestState set it back to zero, and so does the check itself once progress appears.
     */
    private int timeoutCounter = 0;
    private Context context;
    private ChartView speedChart;
    private PanelView speedPanel;

    private TextView uploadSpeedText;
    private TextView downloadSpeedText;

    private View rootView;
    private TextView speedResultText;
    private TextView progressDescText;
    private TextView startButton;
    private ProgressBar progressBar;
    private ImageView avgSpeedIcon;
    private ImageView speedResultIcon;
    private ImageView vpnStatusIcon;
    /**
     * 1 while a run is in progress and -1 otherwise; initViews and onStart read it to restore the
     * right button label after the view is rebuilt.
     */
    private int testState = -1;

    private DiagnoseHelper speedTestRunner;

    /**
     * Listener callbacks post their view updates through this handler, so those updates run on the
     * thread that owns it rather than on the caller's thread.
     */
    private Handler handler = new Handler();
    /**
     * Each tick shows the bytes received and sent since the previous snapshot as a per-second
     * rate, because it reschedules itself every 1000 ms. Example: if total received bytes went
     * from 1,000,000 to 1,204,800, the download reads about 200 KB/s and the chart gets 204800 /
     * 1024 = 200.
     */
    private Runnable trafficUpdater = new Runnable() {
        @Override
        public void run() {
            long currentRxTraffic = TrafficStats.getTotalRxBytes() - lastRxBytes;
            long currentTxTraffic = TrafficStats.getTotalTxBytes() - lastTxBytes;
            downloadSpeedText.setText(AppUtils.formatFileSizeWithSuffix(currentRxTraffic, "/s"));
            uploadSpeedText.setText(AppUtils.formatFileSizeWithSuffix(currentTxTraffic, "/s"));

            speedChart.setDownloadSpeed(currentRxTraffic / 1024);
            speedChart.setUploadSpeed(currentTxTraffic / 1024);
            // Re-reads the totals to serve as the base for the next tick's difference.
            lastRxBytes = TrafficStats.getTotalRxBytes();
            lastTxBytes = TrafficStats.getTotalTxBytes();
            // The loop continues only through this repost, so removing the pending callback in
            // onStop stops it.
            handler.postDelayed(trafficUpdater, 1000);
        }
    };

    private TextView avgSpeedText;
    private long lastRxBytes;
    private long lastTxBytes;
    private ObjectAnimator animator;
    /**
     * Set by the first progress update with nonzero progress; the timeout check reads it, and
     * finish and reset clear it.
     */
    boolean speedDetected = false;

    /**
     * The action is picked by comparing the button's current text, case-insensitively, to three
     * label strings, so whichever label was last set decides between starting, cancelling and
     * opening the advanced test.
     */
    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_start_speed_test) {
                if (getResources().getString(R.string.text_quick_test).equalsIgnoreCase(((TextView) v).getText().toString())) {
                    startSpeedTest();
                } else if (getResources().getString(android.R.string.cancel).equalsIgnoreCase(((TextView) v).getText().toString())) {
                    // Cancel goes through resetTestState, which also stops and releases the runner
                    // and logs nothing, so the cancel event is logged here.
                    testState = -1;
                    resetTestState();

                    StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_cancel",
                            "vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
                } else if (getResources().getString(R.string.text_advanced_test).equalsIgnoreCase(((TextView) v).getText().toString())) {
                    openAdvancedTest();
                }
            }
        }
    };

    /**
     * Read in onCreateView before initViews, which sizes the chart from it.
     */
    private int screenWidth;
    private boolean testing;
    /**
     * App offered for the advanced test, fetched in onStart; null means onFinished offers the
     * quick test again instead.
     */
    private HouseAdData serverConfig;

    /**
     * True from startSpeedTest until the run finishes, is cancelled or fails.
     */
    public boolean isTesting() {
        return testing;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The hosting activity, kept for the life of the view and used later for dialogs, the
        // receiver and background saves.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        initViews();

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        if (vpnStatusReceiver != null) {
            context.registerReceiver(vpnStatusReceiver, new IntentFilter(VpnStatusAction.getAction()));
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The VPN icon and offline overlay are refreshed on every start, because the receiver only
        // recolors the chart.
        vpnStatusIcon.setImageResource(VpnManager.getInstance().isConnected() ? R.drawable.ic_vpn_on : R.drawable.ic_vpn_off);
        rootView.findViewById(R.id.view_offline).setVisibility(VpnManager.getInstance().isConnected() ? View.INVISIBLE : View.VISIBLE);

        speedPanel.setIsTesting(true);

        // A fresh runner is made on each start, and startSpeedTest uses it, so a test cannot begin
        // before onStart has run.
        speedTestRunner = new DiagnoseHelper(context);

        // Snapshots are taken only when still zero. onStop clears them, so the first tick after a
        // restart does not cover the stopped time.
        if (lastRxBytes == 0) {
            lastRxBytes = TrafficStats.getTotalRxBytes();
        }
        if (lastTxBytes == 0) {
            lastTxBytes = TrafficStats.getTotalTxBytes();
        }
        // Starts the per-second traffic loop; onStop cancels it.
        handler.post(trafficUpdater);
        // May be null; onFinished checks it to decide whether to offer the advanced test. Without
        // it an advanced test offered earlier has nothing to open, so the quick test is offered.
        serverConfig = HouseAdManager.getSpeedTestAd();
        // The testState check keeps a running test's Cancel label in place.
        if (serverConfig == null && testState != 1) {
            startButton.setText(getResources().getString(R.string.text_quick_test));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the traffic loop is stopped here; a running test and its timeout check are left
        // going.
        handler.removeCallbacks(trafficUpdater);
        lastRxBytes = 0;
        lastTxBytes = 0;
    }

    /**
     * Without a connection only the settings dialog is shown and no state changes. Otherwise
     * counters and samples are reset, the timeout check is scheduled one second ahead, the runner
     * is started with the listener, and the UI switches to its running layout with a Cancel label.
     */
    private void startSpeedTest() {
        if (!AppUtils.isNetworkConnected(context)) {
            showNetworkSettingsDialog();
        } else {
            timeoutCounter = 0;
            errorCount = 0;
            // The check reposts itself each second until progress is seen or five checks have
            // passed.
            handler.postDelayed(checkTimeout, 1000);
            // Samples from the previous run are dropped so the average covers this run alone.
            speedSamples.clear();
            progressDescText.setText(R.string.speed_test_running);
            speedTestRunner.startTest(speedTestListener);
            avgSpeedText.setVisibility(View.INVISIBLE);
            speedResultIcon.setVisibility(View.INVISIBLE);
            speedResultText.setVisibility(View.INVISIBLE);
            avgSpeedIcon.setVisibility(View.INVISIBLE);
            progressDescText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // resetProgress dereferences this animator, so a reset has to follow a start in this
            // fragment instance.
            animator = ObjectAnimator.ofInt(progressBar, "progress", 100);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(10000);

            // initViews uses this to bring back the Cancel label if the view is recreated
            // mid-test.
            testState = 1;
            testing = true;
            startButton.setText(getResources().getString(android.R.string.cancel));
            startButton.setBackgroundResource(R.drawable.button_disable);
            StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_start",
                    "vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
        }
    }

    /**
     * The button shows the advanced label after onFinished found serverConfig set, and onStart
     * puts back the quick label if a refetch returns null, so serverConfig is expected to be
     * non-null here. The advertised app is launched if installed, otherwise showApp is called, and
     * either way the button returns to the quick test.
     */
    private void openAdvancedTest() {
        if (!AppUtils.isNetworkConnected(context)) {
            showNetworkSettingsDialog();
        } else {
            String packageName = serverConfig.packageName;
            Map<String, String> events = new HashMap<>();
            events.put("vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
            if (AppUtils.isPackageInstalled(context, packageName)) {
                AppUtils.launchApp(context, packageName);
                events.put("action", "launch");
            } else {
                serverConfig.showApp("speedtest");
                events.put("action", "click");
            }
            StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_app", events);
            startButton.setText(getResources().getString(R.string.text_quick_test));
            testState = -1;
        }
    }

    /**
     * Returns the UI and all run flags to idle and stops and releases the runner; cancel and
     * onTestError both use it. Removing checkTimeout keeps a pending check from firing on an idle
     * screen.
     */
    private void resetTestState() {
        timeoutCounter = 0;
        handler.removeCallbacks(checkTimeout);
        startButton.setText(context.getResources().getString(R.string.text_quick_test));
        startButton.setBackgroundResource(co.allconnected.lib.ad.R.drawable.default_native_ad_btn);
        progressDescText.setText(R.string.speed_test);
        avgSpeedText.setVisibility(View.INVISIBLE);
        speedResultIcon.setVisibility(View.INVISIBLE);
        speedResultText.setVisibility(View.INVISIBLE);
        speedPanel.setSpeed(0);
        resetProgress();
        speedTestRunner.stopTest();
        speedTestRunner.release();
        testState = -1;
        testing = false;
        speedDetected = false;
    }

    /**
     * Hides and zeroes the bar and cancels the animator assigned in startSpeedTest.
     */
    private void resetProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        animator.cancel();
        progressBar.clearAnimation();
    }

    private void initViews() {
        downloadSpeedText = (TextView) rootView.findViewById(R.id.tv_download_speed);
        uploadSpeedText = (TextView) rootView.findViewById(R.id.tv_upload_speed);
        speedChart = (ChartView) rootView.findViewById(R.id.view_speed_chart);

        // Chart height is half the screen width, e.g. 540 px on a 1080 px wide screen.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 2);
        speedChart.setLayoutParams(layoutParams);

        speedPanel = (PanelView) rootView.findViewById(R.id.view_speed_panel);
        progressDescText = (TextView) rootView.findViewById(R.id.tv_test_progress_desc);
        avgSpeedText = (TextView) rootView.findViewById(R.id.tv_avg_speed);
        avgSpeedIcon = (ImageView) rootView.findViewById(R.id.iv_avg_speed);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_test);

        startButton = (TextView) rootView.findViewById(R.id.tv_start_speed_test);
        speedResultIcon = (ImageView) rootView.findViewById(R.id.iv_speed_result_desc);
        vpnStatusIcon = (ImageView) rootView.findViewById(R.id.iv_vpn_status);

        startButton.setOnClickListener(startClickListener);

        speedResultText = (TextView) rootView.findViewById(R.id.tv_speed_result_desc);

        // testState survives view recreation for as long as the fragment instance lives, so it
        // decides whether the running or idle layout is restored.
        if (testState == 1) {
            progressDescText.setText(R.string.speed_test_running);
            startButton.setText(getResources().getString(android.R.string.cancel));
            startButton.setBackgroundResource(R.drawable.button_disable);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressDescText.setText(R.string.speed_test);
            startButton.setText(getResources().getString(R.string.text_quick_test));
            startButton.setBackgroundResource(co.allconnected.lib.ad.R.drawable.default_native_ad_btn);
            progressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Buckets bytes per second into four labels using strict lower bounds: 307,200 B/s, exactly
     * 300 KB/s, is Normal, and one byte more is Fast.
     */
    private String getSpeedLabel(float speed) {
        String label;
        if (speed > 500 * 1024f) {
            label = "Turbo";
        } else if (speed > 300 * 1024f) {
            label = "Fast";
        } else if (speed > 100 * 1024f) {
            label = "Normal";
        } else {
            label = "Slow";
        }
        return label;
    }

    /**
     * Uses the same thresholds as getSpeedLabel written as plain numbers (512000 = 500 × 1024,
     * 307200 = 300 × 1024, 102400 = 100 × 1024), so icon and label agree; change both together.
     */
    private int getSpeedIcon(float speed) {
        int icon;
        if (speed > 512000f) {
            icon = R.drawable.ic_flight_green_24dp;
        } else if (speed > 307200f) {
            icon = R.drawable.ic_directions_car_green_24dp;
        } else if (speed > 102400f) {
            icon = R.drawable.ic_directions_bike_green_24dp;
        } else {
            icon = R.drawable.ic_directions_walk_green_24dp;
        }
        return icon;
    }

    /**
     * Maps bytes per second to the highest bucket whose bound it strictly exceeds, so 1,048,576
     * (exactly 1 MB/s) gives >500K/s. Zero and negative values give =0K/s.
     */
    private String getSpeedRange(float speed) {
        String range;
        if (speed > 5 * 1024 * 1024) {
            range = ">5M/s";
        } else if (speed > 2 * 1024 * 1024) {
            range = ">2M/s";
        } else if (speed > 1 * 1024 * 1024) {
            range = ">1M/s";
        } else if (speed > 500 * 1024) {
            range = ">500K/s";
        } else if (speed > 300 * 1024) {
            range = ">300K/s";
        } else if (speed > 100 * 1024) {
            range = ">100K/s";
        } else if (speed > 50 * 1024) {
            range = ">50K/s";
        } else if (speed > 30 * 1024) {
            range = ">30K/s";
        } else if (speed > 10 * 1024) {
            range = ">10K/s";
        } else if (speed > 0) {
            range = ">0K/s";
        } else {
            range = "=0K/s";
        }
        return range;
    }

    // Checks once a second; reports a timeout if no progress was seen after 5 checks
    private Runnable checkTimeout = new Runnable() {
        @Override
        public void run() {
            timeoutCounter++;
            // Five checks mean about five seconds after start with no nonzero progress before
            // onTestError; once progress arrives the counter is reset and no further check is
            // posted.
            if (!speedDetected && timeoutCounter >= 5) {
                onTestError("timeout");
            } else if (speedDetected) {
                timeoutCounter = 0;
                handler.removeCallbacks(checkTimeout);
            } else {
                handler.postDelayed(checkTimeout, 1000);
            }
        }
    };

    /**
     * Errors reported by the runner in the current run; startSpeedTest sets it back to zero.
     */
    int errorCount = 0;
    /**
     * Every speed passed to onProgress, in bytes per second, appended directly rather than through
     * the handler; onFinished and saveResult average it.
     */
    ArrayList<Float> speedSamples = new ArrayList<>();
    private SpeedTestListener speedTestListener = new SpeedTestListener() {
        @Override
        public void onReady() {
            // Once the runner reports it is ready after startTest, the measurement itself is
            // requested with runTest.
            speedTestRunner.runTest();
        }

        @Override
        public void onProgress(final float progress, final float speed) {
            speedSamples.add(speed);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The panel takes KB/s, so a speed of 51200 becomes 50.
                    speedPanel.setSpeed(speed / 1024);
                    // Scaled by 100 for the bar, whose animator targets 100; e.g. 0.42 becomes 42.
                    progressBar.setProgress((int) (progress * 100));
                    // Only nonzero progress counts as detection, so a run stuck at zero still
                    // times out.
                    if (progress != 0) {
                        speedDetected = true;
                    }
                }
            });
        }

        @Override
        public void onFinished(float speed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    speedPanel.setSpeed(0);
                    avgSpeedText.setText(AppUtils.formatFileSizeWithSuffix((long) SpeedMath.average(speedSamples), "/s"));
                    avgSpeedText.setVisibility(View.VISIBLE);
                    speedResultIcon.setImageResource(getSpeedIcon(speed));
                    speedResultIcon.setVisibility(View.VISIBLE);
                    speedResultText.setText(getSpeedLabel(speed));
                    speedResultText.setVisibility(View.VISIBLE);
                    avgSpeedIcon.setVisibility(View.VISIBLE);
                    startButton.setBackgroundResource(co.allconnected.lib.ad.R.drawable.default_native_ad_btn);
                    progressDescText.setVisibility(View.INVISIBLE);
                    resetProgress();
                    if (serverConfig != null) {
                        startButton.setText(context.getResources().getString(R.string.text_advanced_test));
                    } else {
                        startButton.setText(context.getResources().getString(R.string.text_quick_test));
                        // The runner is released here only when no advanced test is offered.
                        speedTestRunner.release();
                    }
                    testState = -1;
                    testing = false;
                    speedDetected = false;
                    // Set before pingWebsites so the record it saves is marked as a success.
                    testSuccess = true;

                    // Mean of the samples cut to whole bytes per second. Samples 100000 and 200000
                    // give 150000, which maps to range >100K/s and to 150000 / 1024 = 146 for the
                    // value event.
                    int avgSpeed = (int) SpeedMath.average(speedSamples);
                    String avgSpeedRange = getSpeedRange(avgSpeed);
                    Map<String, String> params = new HashMap<>();
                    params.put("vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
                    // The key depends on the VPN state, so connected and unconnected ranges are
                    // logged under separate names.
                    params.put(VpnManager.getInstance().isConnected() ? "connected_speed" : "unconnected_speed", avgSpeedRange);
                    StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_finish", params);

                    int avgKbps = avgSpeed / 1024;
                    // The map is reused for the value event, so the finish parameters are cleared
                    // first.
                    params.clear();
                    params.put("country", AppUtils.getCountryCode(context));
                    if (VpnManager.getInstance().isConnected()) {
                        StatTracker.logValueEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_kbs_with_vpn", params, avgKbps);
                    } else {
                        StatTracker.logValueEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_kbs_no_vpn", params, avgKbps);
                    }

                    pingWebsites();
                }
            });
        }

        @Override
        public void onError(String error) {
            errorCount++;
            // Single errors are tolerated; at six errors in one run the handler thread aborts it
            // through onTestError.
            if (errorCount >= 6) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTestError("error");
                    }
                });
            }
        }
    };

    /**
     * Recolors the chart on VPN status broadcasts: status 0 selects one color and status 8 the
     * other, and any other value changes nothing.
     */
    private BroadcastReceiver vpnStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VpnStatusAction.getAction().equals(intent.getAction())) {
                int status = intent.getIntExtra("status", 0);
                if (status == 0) {
                    speedChart.setSpeedColor(false);
                }

                if (status == 8) {
                    speedChart.setSpeedColor(true);
                }
            }
        }
    };

    /**
     * Returns the SIM operator name, "None" when it is empty, or "Unknown" if the lookup throws.
     */
    public static String getSimOperatorName(Context context) {
        String operatorName;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = manager.getSimOperatorName();
            if (TextUtils.isEmpty(operatorName)) {
                operatorName = "None";
            }
        } catch (Exception e) {
            operatorName = "Unknown";
        }
        return operatorName;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (vpnStatusReceiver != null) {
            context.unregisterReceiver(vpnStatusReceiver);
        }
    }

    private boolean testSuccess;

    /**
     * Without a VPN only a short toast is shown. With a VPN the dialog appears only while the
     * fragment is resumed and visible; its button disconnects, opens NetworkActivity and finishes
     * the host activity.
     */
    private void showNetworkErrorDialog() {
        if (!VpnManager.getInstance().isConnected()) {
            Toast.makeText(context, R.string.text_network_error, Toast.LENGTH_SHORT).show();
        } else if (isResumed() && isVisible()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getResources().getString(R.string.text_network_error));
            builder.setMessage(getResources().getString(R.string.msg_speedtest_error_dialog));
            builder.setPositiveButton(getResources().getString(R.string.text_speedtest_error_dialog_positive), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The instanceof check guards the cast that finishing the host needs.
                    if (context instanceof Activity) {
                        VpnManager.getInstance().disconnect();
                        startActivity(new Intent(context, NetworkActivity.class));
                        ((Activity) context).finish();
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * testSuccess is cleared first so the record saved after pingWebsites is marked as failed. The
     * UI is reset before the dialog so the screen behind it is idle. The reason is "timeout" from
     * the timeout check or "error" from the listener.
     */
    private void onTestError(String reason) {
        testSuccess = false;
        resetTestState();
        showNetworkErrorDialog();
        pingWebsites();
        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", VpnManager.getInstance().isConnected() ? "yes" : "no");
        params.put("reason", reason);
        StatTracker.logEvent(AppContext.getInstance(), "stat_5_0_0_speedtest_error", params);
    }

    /**
     * The positive button opens the intent from getWifiSettingsIntent and the negative one the
     * intent from getWirelessSettingsIntent; any other dismissal does nothing.
     */
    private void showNetworkSettingsDialog() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startActivity(AppUtils.getWifiSettingsIntent());
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        startActivity(AppUtils.getWirelessSettingsIntent());
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.text_network_error));
        builder.setPositiveButton(R.string.open_wifi_button_txt, clickListener);
        builder.setNegativeButton(R.string.open_gprs_button_txt, clickListener);
        builder.show();
    }

    /**
     * Wi-Fi wins when both are connected; a connected mobile network is reported by its
     * generation, and neither gives No_Network.
     */
    private String getNetworkType(Context context) {

        String networkType;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiNetInfo != null && wifiNetInfo.isConnected())
            networkType = "Wifi";
        else if (mobileNetInfo != null && mobileNetInfo.isConnected()) {

            networkType = getNetworkGeneration(context);
        } else {
            networkType = "No_Network";
        }
        return networkType;
    }

    /**
     * Groups TelephonyManager network types into 2G, 3G and 4G; any type not listed gives
     * Unknown_Mobile_Type.
     */
    private String getNetworkGeneration(Context context) {
        TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int n = teleMan.getNetworkType();
        String networkGeneration;
        switch (n) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkGeneration = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkGeneration = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkGeneration = "4G";
                break;
            default:
                networkGeneration = "Unknown_Mobile_Type";
        }
        return networkGeneration;
    }

    /**
     * Returns the text between the word remote and the character before the first auth in
     * client.conf from the cache directory. For "remote host 1194\nauth" the indexes are 6 and 16,
     * giving " host 1194". An IOException leaves the empty string; other exceptions reach the
     * caller.
     */
    private String getServerAddress() {
        String serverId = "";

        try {
            String fileName = AppContext.getInstance().getCacheDir().getAbsolutePath() + File.separator + "client.conf";
            serverId = FileUtils.readFile(fileName, "UTF-8");
            serverId = serverId.substring(serverId.indexOf("remote") + 6, serverId.indexOf("auth") - 1);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return serverId;
    }

    /**
     * Runs on the TaskExecutor rather than the UI thread. Each host is pinged with
     * PingUtils.ping(3, 2, host), -1 counts as Failed, and the result text has the form
     * "host=Success / host=Failed" for saveResult.
     */
    private void pingWebsites() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String pingStr = "";
                pingStr += "www.google.com=";

                float ping = PingUtils.ping(3, 2, "www.google.com");
                pingStr += ping == -1 ? "Failed" : "Success";
                pingStr += " / www.youtube.com=";
                ping = PingUtils.ping(3, 2, "www.youtube.com");
                pingStr += ping == -1 ? "Failed" : "Success";

                saveResult(pingStr);
            }
        });
    }

    /**
     * Runs on the executor thread and builds one record of the last run. The load, append and
     * store steps hold the class lock that uploadResultList also takes, so an upload cannot
     * overwrite this record. An exception from any field lookup skips the save for this record.
     */
    private void saveResult(String pingStr) {
        try {
            JSONObject speed = new JSONObject();

            speed.put("is_vpn_connected", VpnManager.getInstance().isConnected());
            speed.put("is_success", testSuccess);
            speed.put("network_type", getNetworkType(context));
            speed.put("server", getServerAddress());
            speed.put("test_result", AppUtils.formatFileSize((long) SpeedMath.average(speedSamples)) + "/s");

            speed.put("token", SettingsStore.getInstance().getToken());
            speed.put("version", AppUtils.getAppVersionName(context));
            speed.put("app_name", AppUtils.getAppLabel(context));
            speed.put("service_provider", getSimOperatorName(context));
            speed.put("country", AppUtils.getCountryCode(context));
            // Only the time of day is stored, formatted in a US locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            speed.put("datetime", dateFormat.format(new Date(System.currentTimeMillis())));
            speed.put("ping_website", pingStr);

            synchronized (SpeedTestFragment.class) {
                JSONArray results = loadResults(context);
                results.put(speed);
                storeResults(context, results);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One file in the app's private files directory, shared by every save and upload call.
     */
    private static String getResultFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/speedtest_result.dat";
    }

    /**
     * A missing, unreadable or malformed file yields an empty array, so callers get an array in
     * every case.
     */
    private static synchronized JSONArray loadResults(Context context) {
        JSONArray results;
        try {
            results = new JSONArray(FileUtils.readFile(getResultFilePath(context), "UTF-8"));
        } catch (Throwable ignore) {
            results = new JSONArray();
        }
        return results;
    }

    /**
     * Rewrites the whole file with the array; write failures are only printed.
     */
    private static synchronized void storeResults(Context context, JSONArray results) {
        try {
            FileUtils.writeFile(getResultFilePath(context), results.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is marked for removal after its upload call returns. The file is rewritten only
     * if the count changed, keeping records appended since it was loaded. If an exception is
     * thrown mid-loop the file is left untouched, and every entry stays for the next attempt.
     */
    private static void uploadResultList(Context context, JSONArray results) {
        try {
            ArrayList<JSONObject> resultList = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                resultList.add(result);
            }

            ArrayList<JSONObject> deleteList = new ArrayList<>();
            for (JSONObject result : resultList) {
                ResultUploader.getInstance().upload("", result);
                deleteList.add(result);
            }

            resultList.removeAll(deleteList);
            if (results.length() != resultList.size()) {
                synchronized (SpeedTestFragment.class) {
                    // Records saved while the upload ran stay in the file.
                    JSONArray stored = loadResults(context);
                    // Entries past the length loaded before the upload were appended by saveResult
                    // meanwhile; with 3 uploaded and 5 stored, entries 3 and 4 are kept.
                    for (int i = results.length(); i < stored.length(); i++) {
                        resultList.add(stored.getJSONObject(i));
                    }
                    storeResults(context, new JSONArray(resultList));
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads on the calling thread and returns early when there is nothing to send or no
     * connection; the upload itself runs on the TaskExecutor.
     */
    public static void uploadSavedResults(final Context context) {
        final JSONArray results = loadResults(context);
        if (results == null || results.length() == 0 || !AppUtils.isNetworkConnected(context)) {
            return;
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                uploadResultList(context, results);
            }
        });
    }
}
