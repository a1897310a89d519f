package com.velvovia.vpn.diagnose;

/**
 * Callbacks of a DiagnoseHelper speed test, all on the main thread. Speeds are bytes per second.
 */
public abstract class SpeedTestListener {
    public void onStart() {
    }

    /**
     * The test is prepared; DiagnoseHelper.runTest starts the measurement.
     */
    public void onReady() {
    }

    /**
     * progress runs from 0 to 1 over the test time; speed is that of the last interval.
     */
    public void onProgress(float progress, float speed) {
    }

    /**
     * The speed over the whole run.
     */
    public void onFinished(float speed) {
    }

    public void onError(String error) {
    }
}
