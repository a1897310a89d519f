/*
 * Runs a timed, animated VPN diagnosis screen. stepHandler walks through the network, DNS,
 * connection, security and speed-test stages, and each stage posts the next after a fixed delay
 * while progressAnimator refills the bar. startDiagnose starts the DiagnoseHelper checks and
 * registers for VPN events: a READY broadcast calls connectVpn, VpnCallback.onConnected starts a
 * speed test and can shorten the connection stage, and speed-test callbacks can shorten the last
 * stage. Any failure goes through showConnectionError, which drops every pending step. The handler
 * and callbacks coordinate through the shared fields currentStep, hasError, diagnosing and
 * progressAnimator.
 */
package com.velvovia.vpn.diagnose;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.VpnStateListener;
import co.allconnected.lib.net.NetworkChecker;
import co.allconnected.lib.receiver.VpnActivateReceiver;
import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.utils.TaskExecutor;

import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.ToastUtils;
import com.wang.avi.AVLoadingIndicatorView;

import usa.vpn.unblock.proxy.usa.R;

/**
 * The class is its own click listener, which is attached only to the report button.
 */
public class VpnDiagnoseActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    /**
     * Stays true until STEP_DONE or showConnectionError. While it is true, the back key asks for
     * confirmation instead of closing the screen.
     */
    private boolean diagnosing = true;
    /**
     * Set only by showConnectionError and never cleared here. Once it is set, speed-test results
     * are ignored and any later VPN connection is torn down.
     */
    private boolean hasError = false;
    private VpnCallback vpnCallback;
    private VpnManager vpnManager;
    private DiagnoseHelper diagnoseHelper;
    /**
     * Each handler case assigns this first. Callbacks arriving from the VPN library and the speed
     * test read it to decide whether to act.
     */
    private DiagnoseStep currentStep = DiagnoseStep.NETWORK;

    private ProgressBar progressBar;
    private TextView diagnoseItemText;
    private AVLoadingIndicatorView networkLoading;
    private AVLoadingIndicatorView dnsLoading;
    private AVLoadingIndicatorView connectionLoading;
    private AVLoadingIndicatorView securityLoading;
    private AVLoadingIndicatorView vpnTestLoading;
    private ImageView networkIndicator;
    private ImageView dnsIndicator;
    private ImageView connectionIndicator;
    private ImageView securityIndicator;
    private ImageView vpnTestIndicator;
    private ImageView networkImage;
    private ImageView dnsImage;
    private ImageView connectionImage;
    private ImageView securityImage;
    private ImageView vpnTestImage;
    /**
     * Replaced by new instances in several places. Most of them animate "progress" up to 100; only
     * connectVpn's animator runs down to 0.
     */
    private ObjectAnimator progressAnimator;
    private TextView reportButton;
    private ProgressDialog progressDialog;
    private AlertDialog exitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        vpnManager = VpnManager.getInstance();
        diagnoseHelper = new DiagnoseHelper(context);
        vpnCallback = new VpnCallback();

        setContentView(R.layout.activity_vpn_diagnose);

        // initViews must run before startDiagnose because the handler and callbacks write to the
        // views it binds.
        initViews();
        startDiagnose();
    }

    @Override
    public void onBackPressed() {
        if (diagnosing) {
            // The dialog's OK button finishes the activity, and its cancel button only closes the
            // dialog.
            exitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.diagnoseProgressBar);
        diagnoseItemText = (TextView) findViewById(R.id.diagnoseItemTV);
        networkLoading = (AVLoadingIndicatorView) findViewById(R.id.networkAvloading);
        dnsLoading = (AVLoadingIndicatorView) findViewById(R.id.dnsAvloading);
        connectionLoading = (AVLoadingIndicatorView) findViewById(R.id.connectionAvloading);
        securityLoading = (AVLoadingIndicatorView) findViewById(R.id.securityAvloading);
        vpnTestLoading = (AVLoadingIndicatorView) findViewById(R.id.vpnTestAvloading);
        networkIndicator = (ImageView) findViewById(R.id.networkIndicatorImg);
        dnsIndicator = (ImageView) findViewById(R.id.dnsIndicatorImg);
        connectionIndicator = (ImageView) findViewById(R.id.connectionIndicatorImg);
        securityIndicator = (ImageView) findViewById(R.id.securityIndicatorImg);
        vpnTestIndicator = (ImageView) findViewById(R.id.vpnTestIndicatorImg);
        networkImage = (ImageView) findViewById(R.id.networkImg);
        dnsImage = (ImageView) findViewById(R.id.dnsImg);
        connectionImage = (ImageView) findViewById(R.id.connectionImg);
        securityImage = (ImageView) findViewById(R.id.securityImg);
        vpnTestImage = (ImageView) findViewById(R.id.vpnTestImg);
        reportButton = (TextView) findViewById(R.id.reportBtn);
        reportButton.setOnClickListener(this);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.reporting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // With a single value, ObjectAnimator reads the bar's current progress when started. Each
        // step sets progress to 0 first, so the bar goes 0 to 100 over the step's duration.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
        progressAnimator.setInterpolator(new LinearInterpolator());
        // The whole timeline begins here: STEP_NETWORK runs 1 s after the views are bound.
        stepHandler.sendEmptyMessageDelayed(STEP_NETWORK, 1000);
        exitDialog = new AlertDialog.Builder(context).setMessage(getString(R.string.stop_vpn_diagnose))
                .setPositiveButton(co.allconnected.lib.vip.R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling only closes the dialog; pending step messages are untouched,
                        // so the diagnosis keeps running.
                        dialog.cancel();
                    }
                }).create();
        // Non-cancelable, so the back key cannot dismiss the dialog and the user must pick a
        // button.
        exitDialog.setCancelable(false);
        exitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Hides every spinner and shows every indicator. It is used whenever the timeline is stopped.
     */
    private void resetIndicators() {
        networkLoading.setVisibility(View.GONE);
        networkIndicator.setVisibility(View.VISIBLE);
        dnsLoading.setVisibility(View.GONE);
        dnsIndicator.setVisibility(View.VISIBLE);
        connectionLoading.setVisibility(View.GONE);
        connectionIndicator.setVisibility(View.VISIBLE);
        securityLoading.setVisibility(View.GONE);
        securityIndicator.setVisibility(View.VISIBLE);
        vpnTestLoading.setVisibility(View.GONE);
        vpnTestIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Terminal error state. The null argument removes all pending messages and posted runnables,
     * including the next step, a delayed reconnect from onConnected and STEP_EXIT_PROGRESS.
     */
    private void showConnectionError() {
        hasError = true;
        diagnosing = false;
        stepHandler.removeCallbacksAndMessages(null);
        reportButton.setEnabled(true);
        resetIndicators();
        // Only the last three stages are marked failed; network and DNS keep whatever images they
        // already show.
        connectionImage.setVisibility(View.VISIBLE);
        securityImage.setVisibility(View.VISIBLE);
        vpnTestImage.setVisibility(View.VISIBLE);
        connectionImage.setImageResource(R.drawable.ic_diagnose_error);
        securityImage.setImageResource(R.drawable.ic_diagnose_error);
        vpnTestImage.setImageResource(R.drawable.ic_diagnose_error);
        // The animator is cancelled before the bar is zeroed so it cannot write progress back
        // afterwards.
        progressAnimator.cancel();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        Drawable errorDrawable = getResources().getDrawable(R.drawable.ic_diagnose_connection_error);
        assert errorDrawable != null;
        errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
        diagnoseItemText.setCompoundDrawables(errorDrawable, null, null, null);
        diagnoseItemText.setText(getString(R.string.connection_error));
        diagnoseItemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        diagnoseItemText.setPadding(0, AppUtils.dpToPx(20), 0, 0);
        // Restores normal scale, since the text may otherwise still carry a non-default scale.
        diagnoseItemText.setScaleX(1.0f);
        diagnoseItemText.setScaleY(1.0f);
        // Records the outcome under STAT_ID; STEP_DONE logs "done" with the same key.
        StatTracker.logEvent(context, STAT_ID, PARAM_RESULT, "error");
    }

    /**
     * Mirrors the stage message codes below. STEP_EXIT_PROGRESS has no matching stage.
     */
    private enum DiagnoseStep {
        NETWORK, DNS, CONNECTION, SECURITY, SPEED_TEST, DONE
    }

    private static final int STEP_NETWORK = 0;
    private static final int STEP_DNS = 1;
    private static final int STEP_CONNECTION = 2;
    private static final int STEP_SECURITY = 3;
    private static final int STEP_SPEED_TEST = 4;
    private static final int STEP_DONE = 5;
    /**
     * Not a stage: the report flow posts this to close the progress dialog.
     */
    private static final int STEP_EXIT_PROGRESS = 6;
    /**
     * Shared by connectVpn and onRequestPermission, so both consent prompts end in the same
     * onActivityResult branch.
     */
    private static final int VPN_CONNECT_REQUEST = 10019;
    private static final String STAT_ID = "stat_4_7_0_diagnose";
    private static final String PARAM_RESULT = "result";

    /**
     * Built without a Looper argument during construction, so it runs on the main thread and may
     * touch views. Without shortcuts, a successful run takes 1 + 5 + 5 + 14 + 2 + 10 = 37 s.
     * Returning false lets Handler's own handleMessage run as well.
     */
    private Handler stepHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case STEP_NETWORK:
                    currentStep = DiagnoseStep.NETWORK;
                    networkIndicator.setVisibility(View.GONE);
                    networkLoading.setVisibility(View.VISIBLE);
                    diagnoseItemText.setText(getString(R.string.checking_network));
                    progressBar.setProgress(0);
                    // This 5000 ms duration is set only here; STEP_DNS reuses the same animator
                    // and inherits it.
                    progressAnimator.setDuration(5000);
                    progressAnimator.start();
                    // Fixed delays that match the animator's duration, so each stage ends as its
                    // bar reaches 100.
                    stepHandler.sendEmptyMessageDelayed(STEP_DNS, 5000);
                    break;
                case STEP_DNS:
                    currentStep = DiagnoseStep.DNS;
                    networkIndicator.setVisibility(View.VISIBLE);
                    networkLoading.setVisibility(View.GONE);
                    networkImage.setVisibility(View.VISIBLE);
                    dnsLoading.setVisibility(View.VISIBLE);
                    dnsIndicator.setVisibility(View.INVISIBLE);
                    diagnoseItemText.setText(getString(R.string.checking_dns));
                    progressBar.setProgress(0);
                    progressAnimator.start();
                    stepHandler.sendEmptyMessageDelayed(STEP_CONNECTION, 5000);
                    break;
                case STEP_CONNECTION:
                    currentStep = DiagnoseStep.CONNECTION;
                    // Replaces any animator that callbacks created with an explicit start value.
                    // This single-value animator starts from the bar's current value, which is set
                    // to 0 below.
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    dnsLoading.setVisibility(View.GONE);
                    dnsImage.setVisibility(View.VISIBLE);
                    dnsIndicator.setVisibility(View.VISIBLE);
                    connectionLoading.setVisibility(View.VISIBLE);
                    connectionIndicator.setVisibility(View.GONE);
                    diagnoseItemText.setText(getString(R.string.checking_connection));
                    progressBar.setProgress(0);
                    progressAnimator.setDuration(14000);
                    progressAnimator.start();
                    // onConnected may pull this message forward to 1 s once the VPN connects
                    // during this stage.
                    stepHandler.sendEmptyMessageDelayed(STEP_SECURITY, 14000);
                    break;
                case STEP_SECURITY:
                    currentStep = DiagnoseStep.SECURITY;
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    connectionIndicator.setVisibility(View.VISIBLE);
                    connectionLoading.setVisibility(View.GONE);
                    securityLoading.setVisibility(View.VISIBLE);
                    connectionImage.setVisibility(View.VISIBLE);
                    securityIndicator.setVisibility(View.GONE);
                    diagnoseItemText.setText(getString(R.string.checking_security));
                    progressBar.setProgress(0);
                    // Already connected: a short 2 s stage. Otherwise the stage runs 8 s, giving
                    // the connection more time before STEP_SPEED_TEST checks again.
                    if (VpnManager.getInstance().isConnected()) {
                        progressAnimator.setDuration(2000);
                        progressAnimator.start();
                        stepHandler.sendEmptyMessageDelayed(STEP_SPEED_TEST, 2000);
                    } else {
                        progressAnimator.setDuration(8000);
                        progressAnimator.start();
                        stepHandler.sendEmptyMessageDelayed(STEP_SPEED_TEST, 8000);
                    }
                    break;
                case STEP_SPEED_TEST:
                    currentStep = DiagnoseStep.SPEED_TEST;
                    // This is the last chance for the connection. If it is still down, any
                    // connection attempt is stopped and the error screen becomes final.
                    if (VpnManager.getInstance().isConnected()) {
                        securityLoading.setVisibility(View.GONE);
                        securityImage.setVisibility(View.VISIBLE);
                        securityIndicator.setVisibility(View.VISIBLE);
                        vpnTestLoading.setVisibility(View.VISIBLE);
                        vpnTestIndicator.setVisibility(View.GONE);
                        diagnoseItemText.setText(getString(R.string.checking_vpn_test));
                        progressBar.setProgress(0);
                        // Reuses the security stage's animator. The 10 s delay is a fallback; a
                        // speed-test result or error cuts it to 1 s.
                        progressAnimator.setDuration(10000);
                        progressAnimator.start();
                        stepHandler.sendEmptyMessageDelayed(STEP_DONE, 10000);
                    } else {
                        vpnManager.disconnect();
                        showConnectionError();
                    }
                    break;
                case STEP_DONE:
                    currentStep = DiagnoseStep.DONE;
                    vpnTestLoading.setVisibility(View.GONE);
                    vpnTestIndicator.setVisibility(View.VISIBLE);
                    vpnTestImage.setVisibility(View.VISIBLE);
                    // INVISIBLE keeps the bar's layout space, whereas the error path uses GONE.
                    progressBar.setVisibility(View.INVISIBLE);
                    diagnoseItemText.setText(getString(R.string.good));
                    // Scale rises from 1 to 1.4 by 30%, dips to 1.1 at 50% and ends at 1.5 over
                    // 500 ms. For example, at 250 ms (fraction 0.5) the scale is 1.1. The final
                    // keyframe leaves the text at 1.5.
                    PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                            Keyframe.ofFloat(0, 1), Keyframe.ofFloat(0.1f, 1.2f), Keyframe.ofFloat(0.2f, 1.3f),
                            Keyframe.ofFloat(0.3f, 1.4f), Keyframe.ofFloat(0.4f, 1.2f), Keyframe.ofFloat(0.5f, 1.1f),
                            Keyframe.ofFloat(0.6f, 1.2f), Keyframe.ofFloat(0.7f, 1.3f), Keyframe.ofFloat(0.8f, 1.4f),
                            Keyframe.ofFloat(0.9f, 1.5f), Keyframe.ofFloat(1, 1.5f));
                    PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                            Keyframe.ofFloat(0, 1), Keyframe.ofFloat(0.1f, 1.2f), Keyframe.ofFloat(0.2f, 1.3f),
                            Keyframe.ofFloat(0.3f, 1.4f), Keyframe.ofFloat(0.4f, 1.2f), Keyframe.ofFloat(0.5f, 1.1f),
                            Keyframe.ofFloat(0.6f, 1.2f), Keyframe.ofFloat(0.7f, 1.3f), Keyframe.ofFloat(0.8f, 1.4f),
                            Keyframe.ofFloat(0.9f, 1.5f), Keyframe.ofFloat(1, 1.5f));
                    ObjectAnimator.ofPropertyValuesHolder(diagnoseItemText, scaleXHolder, scaleYHolder).setDuration(500)
                            .start();
                    // The report button becomes usable only here or in showConnectionError.
                    reportButton.setEnabled(true);
                    diagnosing = false;
                    StatTracker.logEvent(context, STAT_ID, PARAM_RESULT, "done");
                    break;
                case STEP_EXIT_PROGRESS:
                    // Posted 2 s after a report click. Disabling the button afterwards prevents
                    // another report from the button.
                    progressDialog.cancel();
                    reportButton.setText(getString(R.string.reported));
                    reportButton.setEnabled(false);
                    break;
            }
            return false;
        }
    });

    /**
     * Registers for library state changes and activation broadcasts, then starts the background
     * network checker and the helper's checks. diagnoseHelper.init() runs before checkNetwork and
     * checkDns.
     */
    private void startDiagnose() {
        vpnManager.addListener(vpnCallback);
        VpnActivateReceiver.register(this, activateListener);
        // Avoids starting a second NetworkChecker while one is already running.
        if (!NetworkChecker.isRunning()) {
            TaskExecutor.getInstance().execute(new NetworkChecker(context));
        }
        diagnoseHelper.init();
        diagnoseHelper.checkNetwork();
        diagnoseHelper.checkDns();
    }

    private void connectVpn() {
        // VpnService.prepare returns an Intent when user consent is still needed and null once the
        // app is prepared. prepareConnect is called in both cases.
        Intent prepare = VpnService.prepare(context);
        vpnManager.prepareConnect();
        if (prepare != null) {
            try {
                // While the system consent screen is up, the timeline is frozen: pending steps are
                // dropped, spinners hidden and the bar quickly animated to 0. onActivityResult
                // restarts it.
                stepHandler.removeCallbacksAndMessages(null);
                resetIndicators();
                progressAnimator.cancel();
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0);
                progressAnimator.setInterpolator(new LinearInterpolator());
                progressAnimator.setDuration(100);
                progressAnimator.start();
                startActivityForResult(prepare, VPN_CONNECT_REQUEST);
                // Set only after the launch succeeds; if startActivityForResult throws, the catch
                // records false instead.
                diagnoseHelper.permissionRequested = true;
            } catch (ActivityNotFoundException e) {
                diagnoseHelper.permissionRequested = false;
                ToastUtils.show(context, R.string.error_no_vpn_service);
                showConnectionError();
            }
        } else {
            // No consent needed, so the connection is started directly.
            diagnoseHelper.vpnPrepared = true;
            vpnManager.connect();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing vpnCallback keeps the listener from being removed twice.
        if (vpnCallback != null) {
            vpnManager.removeListener(vpnCallback);
            vpnCallback = null;
        }
        VpnActivateReceiver.unregister(this, activateListener);
        // Drops pending steps and runnables so nothing touches the views after destruction.
        stepHandler.removeCallbacksAndMessages(null);
        if (exitDialog.isShowing()) {
            exitDialog.cancel();
        }
        // A report is sent on every destroy, separately from any sent by the report button.
        diagnoseHelper.sendReport();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_CONNECT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Restarts the timeline at the connection stage. The message is queued and runs
                // after this method returns, and the bar restarts from 0. Because consent was just
                // granted, connectVpn normally takes its direct-connect branch.
                stepHandler.sendEmptyMessage(STEP_CONNECTION);
                connectVpn();
                diagnoseHelper.vpnPrepared = true;
            } else {
                // Denying consent ends the diagnosis on the error screen.
                showConnectionError();
                diagnoseHelper.vpnPrepared = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.reportBtn) {
            // Sends the report, then shows a blocking progress dialog that STEP_EXIT_PROGRESS
            // closes 2 s later. If showConnectionError runs first, it removes that message and the
            // dialog stays open.
            diagnoseHelper.sendReport();
            progressDialog.show();
            reportButton.setText(getString(R.string.reporting));
            stepHandler.sendEmptyMessageDelayed(STEP_EXIT_PROGRESS, 2000);
        }
    }


    /**
     * Passed to the helper's speed test from onConnected. Each callback moves to the UI thread
     * with runOnUiThread before touching views or handler state.
     */
    private SpeedTestListener speedListener = new SpeedTestListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onError(String info) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Errors that arrive outside the speed test step, or after the error screen,
                    // are ignored. The pending done step is dropped before the new one is posted.
                    // STEP_DONE then runs once, 1 s after the bar is driven from its current value
                    // to 100.
                    if (currentStep == DiagnoseStep.SPEED_TEST && !hasError) {
                        stepHandler.removeMessages(STEP_DONE);
                        int progress = progressBar.getProgress();
                        progressAnimator.cancel();
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress, 100);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.setDuration(1000);
                        progressAnimator.start();
                        stepHandler.sendEmptyMessageDelayed(STEP_DONE, 1000);
                    }
                }
            });
        }

        @Override
        public void onFinished(float speed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Results that arrive outside the speed test step, or after the error screen,
                    // are ignored.
                    if (currentStep == DiagnoseStep.SPEED_TEST && !hasError) {
                        // Example: if the bar is at 40 when the result arrives, it animates 40 to
                        // 100 over 1 s, then STEP_DONE fires. Removing the old message first keeps
                        // STEP_DONE from running twice.
                        stepHandler.removeMessages(STEP_DONE);
                        int currProgress = progressBar.getProgress();
                        progressAnimator.cancel();
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", currProgress, 100);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.setDuration(1000);
                        progressAnimator.start();
                        stepHandler.sendEmptyMessageDelayed(STEP_DONE, 1000);
                    }
                }
            });
        }

        @Override
        public void onProgress(float progress, float downloadSpeed) {

        }
    };

    /**
     * Registered in startDiagnose and unregistered in onDestroy.
     */
    private VpnActivateReceiver.Listener activateListener = new VpnActivateReceiver.Listener() {
        @Override
        public void onEvent(int type) {
            // These event codes only set flags on diagnoseHelper, except READY, which starts a
            // connection. Any other code is ignored.
            if (type == VpnActivateReceiver.CONNECTED) {
                diagnoseHelper.vpnConnected = true;
            } else if (type == VpnActivateReceiver.DISCONNECTED) {
                diagnoseHelper.vpnConnected = false;
            } else if (type == VpnActivateReceiver.SERVICE_RUNNING) {
                diagnoseHelper.serviceRunning = true;
            } else if (type == VpnActivateReceiver.SERVICE_STOPPED) {
                diagnoseHelper.serviceRunning = false;
            } else if (type == VpnActivateReceiver.READY) {
                // The connection attempt starts before the helper is told that the VPN is ready.
                connectVpn();
                diagnoseHelper.onReadyToConnect();
            }
        }
    };

    /**
     * Added to vpnManager in startDiagnose and removed in onDestroy; most states are ignored.
     */
    private class VpnCallback implements VpnStateListener {
        @Override
        public void onStart() {

        }

        @Override
        public void onRequestPermission(Intent intent) {
            // Uses the same request code as connectVpn, so granting consent restarts the timeline
            // at STEP_CONNECTION.
            startActivityForResult(intent, VPN_CONNECT_REQUEST);
        }

        @Override
        public void onConnecting(VpnNode vpnNode) {

        }

        @Override
        public void onConnected(VpnNode vpnNode) {
            if (hasError) {
                // After the error screen, any late connection is disconnected instead of being
                // tested.
                vpnManager.disconnect();
            } else if (currentStep == DiagnoseStep.NETWORK || currentStep == DiagnoseStep.DNS) {
                // Connected too early: reconnect once the first checks are over
                vpnManager.disconnect();
                // A pending error or destroy clears this runnable, since both remove all callbacks
                // and messages from stepHandler.
                stepHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectVpn();
                    }
                }, 2000);
            } else {
                // A connection at the connection stage or later starts the speed test right away.
                diagnoseHelper.startSpeedTest(speedListener);
                // The connection spinner is visible only during STEP_CONNECTION. Example:
                // connecting 3 s into the 14 s stage, with the bar near 21, animates 21 to 100 in
                // 1 s and moves STEP_SECURITY up to 1 s away.
                if (connectionLoading.getVisibility() == View.VISIBLE) {
                    int currProgress = progressBar.getProgress();
                    progressAnimator.cancel();
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", currProgress, 100);
                    progressAnimator.setInterpolator(new LinearInterpolator());
                    progressAnimator.setDuration(1000);
                    progressAnimator.start();
                    // Reschedules only a still-pending message, so a second STEP_SECURITY is never
                    // added.
                    if (stepHandler.hasMessages(STEP_SECURITY)) {
                        stepHandler.removeMessages(STEP_SECURITY);
                        stepHandler.sendEmptyMessageDelayed(STEP_SECURITY, 1000);
                    }
                }
            }

        }

        @Override
        public boolean shouldHandleError(int requestCode, String message) {
            // Returning true hands every error to onError below.
            return true;
        }

        @Override
        public void onError(int requestCode, String message) {
            // Any VPN error ends the diagnosis on the error screen.
            showConnectionError();
        }

        @Override
        public boolean shouldConnect(VpnNode vpnNode) {
            // Connection is allowed for any node offered.
            return true;
        }

        @Override
        public void onTrafficUpdate(long duration, long traffic) {

        }

        @Override
        public void onDisconnected(VpnNode vpnNode) {

        }
    }
}
