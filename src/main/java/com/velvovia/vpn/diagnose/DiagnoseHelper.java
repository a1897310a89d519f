/*
 * Does two jobs. For the diagnosis, callers set the four public flags and call checkNetwork,
 * checkDns and onReadyToConnect; sendReport then logs everything once, until init clears it. For
 * the speed test, startTest or startSpeedTest calls prepare, which stops the previous run and
 * installs the listener. runTest then starts a worker thread that downloads the configured URL
 * repeatedly for TEST_MILLIS and hands progress, errors and the final speed to the main thread
 * through deliver. Each run is tagged with runId, and stopTest raises it so late callbacks of an
 * old worker are dropped.
 */
package com.velvovia.vpn.diagnose;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import co.allconnected.lib.stat.StatTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects the diagnose checks for the report, and runs the speed test: downloads from the test
 * URL for TEST_MILLIS, again and again, measuring the bytes received. The test URL and the DNS
 * host are settings in "vpn.prefs", so nothing here calls a fixed address.
 */
public class DiagnoseHelper {
    private static final String PREFS_NAME = "vpn.prefs";
    private static final String KEY_SPEED_TEST_URL = "speed_test_url";
    private static final String KEY_DNS_HOST = "dns_host";
    private static final String DEFAULT_SPEED_TEST_URL = "http://localhost:8080/speedtest";
    private static final String DEFAULT_DNS_HOST = "localhost";
    /**
     * Times in milliseconds: 8 s of testing, a progress report at most every 250 ms, a 1 s pause
     * after a failed download, and 5 s connect and read timeouts.
     */
    private static final long TEST_MILLIS = 8000;
    private static final long REPORT_MILLIS = 250;
    private static final long RETRY_MILLIS = 1000;
    private static final int TIMEOUT_MILLIS = 5000;

    public boolean permissionRequested;
    public boolean vpnPrepared;
    public boolean vpnConnected;
    public boolean serviceRunning;

    private Context context;
    private SharedPreferences prefs;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private SpeedTestListener listener;
    // Raised by every stop; a worker whose run is no longer current delivers nothing.
    private volatile int runId;
    /**
     * Set by runTest and cleared only by stopTest. After a run ends by itself, a further runTest
     * does nothing until the next stop or prepare.
     */
    private Thread worker;

    private boolean networkAvailable;
    private volatile String dnsResult;
    private boolean readyToConnect;
    private float lastSpeed;
    private int errorCount;
    private boolean reported;

    public DiagnoseHelper(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        init();
    }

    /**
     * Clears the flags and results of an earlier diagnosis.
     */
    public void init() {
        permissionRequested = false;
        vpnPrepared = false;
        vpnConnected = false;
        serviceRunning = false;
        networkAvailable = false;
        // This value stays in the report if checkDns was not called or its thread has not finished
        // yet.
        dnsResult = "unchecked";
        readyToConnect = false;
        // -1 means no run has finished, which the report writes as "none".
        lastSpeed = -1;
        errorCount = 0;
        reported = false;
    }

    public void checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        networkAvailable = info != null && info.isConnected();
    }

    /**
     * Resolves the DNS host on a background thread; the report gets the time it took or "failed".
     */
    public void checkDns() {
        final String host = prefs.getString(KEY_DNS_HOST, DEFAULT_DNS_HOST);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                try {
                    InetAddress.getAllByName(host);
                    // Nanoseconds divided by 1,000,000 give whole milliseconds; for example,
                    // 23,400,000 ns becomes "23ms".
                    dnsResult = (System.nanoTime() - start) / 1000000 + "ms";
                } catch (UnknownHostException e) {
                    dnsResult = "failed";
                }
            }
        }).start();
    }

    public void onReadyToConnect() {
        readyToConnect = true;
    }

    /**
     * Sends the collected flags and results to the stat tracker, once per diagnosis.
     */
    public void sendReport() {
        // Repeated calls log nothing until init resets the flag.
        if (reported) {
            return;
        }
        reported = true;
        Map<String, String> params = new HashMap<>();
        params.put("network", String.valueOf(networkAvailable));
        params.put("dns", dnsResult);
        params.put("ready_to_connect", String.valueOf(readyToConnect));
        params.put("permission_requested", String.valueOf(permissionRequested));
        params.put("vpn_prepared", String.valueOf(vpnPrepared));
        params.put("vpn_connected", String.valueOf(vpnConnected));
        params.put("service_running", String.valueOf(serviceRunning));
        params.put("speed", lastSpeed < 0 ? "none" : String.valueOf((long) lastSpeed));
        params.put("speed_errors", String.valueOf(errorCount));
        StatTracker.logEvent(context, "stat_4_7_0_diagnose_report", params);
    }

    /**
     * Stops any run, then calls onStart and, posted, onReady; the listener starts the
     * measurement with runTest.
     */
    public void startTest(SpeedTestListener listener) {
        prepare(listener);
        // onReady is posted instead of called, so onStart has returned and the listener is in
        // place first. deliver drops the call if a stop happens meanwhile.
        deliver(runId, new Runnable() {
            @Override
            public void run() {
                DiagnoseHelper.this.listener.onReady();
            }
        });
    }

    public void startSpeedTest(SpeedTestListener listener) {
        prepare(listener);
        // Starts measuring straight away, with no onReady step.
        runTest();
    }

    /**
     * Starts the download of the prepared run; does nothing while that run's download is going.
     */
    public void runTest() {
        if (worker != null) {
            return;
        }
        // The run id is captured here. The worker compares it with runId on every loop and every
        // delivery.
        final int id = runId;
        final String url = prefs.getString(KEY_SPEED_TEST_URL, DEFAULT_SPEED_TEST_URL);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, url);
            }
        });
        worker.start();
    }

    /**
     * Ends the current run; it delivers nothing more.
     */
    public void stopTest() {
        // The old thread is not interrupted. It sees the new id at its next loop check or read,
        // and deliver discards its queued callbacks.
        runId++;
        worker = null;
    }

    public void release() {
        stopTest();
        listener = null;
    }

    private void prepare(SpeedTestListener listener) {
        stopTest();
        this.listener = listener;
        listener.onStart();
    }

    private void download(final int id, String url) {
        byte[] buffer = new byte[16 * 1024];
        long start = System.nanoTime();
        // The deadline is in nanoseconds: 8000 ms × 1,000,000 puts it 8,000,000,000 ns after
        // start.
        long end = start + TEST_MILLIS * 1000000L;
        long lastTime = start;
        long total = 0;
        long lastTotal = 0;
        // The connection is reopened whenever a download ends or fails before the deadline, so a
        // short file is fetched again and again until time runs out.
        while (id == runId && System.nanoTime() < end) {
            InputStream in = null;
            try {
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                conn.setUseCaches(false);
                in = conn.getInputStream();
                int n;
                while (id == runId && (n = in.read(buffer)) != -1) {
                    total += n;
                    long now = System.nanoTime();
                    if (now >= end) {
                        // Bytes of the read that crossed the deadline still count in total.
                        break;
                    }
                    if (now - lastTime >= REPORT_MILLIS * 1000000L) {
                        final float progress = (now - start) / (float) (end - start);
                        // Progress is the share of the test time gone; 2 s into 8 s gives 0.25.
                        // Speed covers only the last interval: 500,000 bytes in 250,000,000 ns
                        // give 500,000 × 1e9 / 250,000,000 = 2,000,000 bytes per second.
                        final float speed = (total - lastTotal) * 1e9f / (now - lastTime);
                        deliver(id, new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress, speed);
                            }
                        });
                        lastTime = now;
                        lastTotal = total;
                    }
                }
            } catch (IOException e) {
                // Each failed attempt reports an error and waits RETRY_MILLIS before retrying
                // while time remains. An interrupt ends the worker with no final result.
                postError(id, e.toString());
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException ie) {
                    return;
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        // With no bytes at all the run ends with an error only: no onFinished, and lastSpeed keeps
        // its old value.
        if (total == 0) {
            postError(id, "no data from " + url);
            return;
        }
        // Measured over the whole elapsed time, including failed attempts and pauses. For example,
        // 16,000,000 bytes over 8 s give 2,000,000 bytes per second.
        final float speed = total * 1e9f / (System.nanoTime() - start);
        deliver(id, new Runnable() {
            @Override
            public void run() {
                // Set on the main thread inside the delivery, so only a result of a current run
                // reaches the report.
                lastSpeed = speed;
                listener.onFinished(speed);
            }
        });
    }

    private void postError(int id, final String error) {
        deliver(id, new Runnable() {
            @Override
            public void run() {
                // Only errors that are actually delivered are counted.
                errorCount++;
                listener.onError(error);
            }
        });
    }

    /**
     * Runs the callback on the main thread if its run is still current and a listener is set.
     */
    private void deliver(final int id, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted runnable runs, not when it is posted, so a stop in
                // between drops the callback. release nulls the listener, so nothing is delivered
                // after it.
                if (id == runId && listener != null) {
                    callback.run();
                }
            }
        });
    }
}
