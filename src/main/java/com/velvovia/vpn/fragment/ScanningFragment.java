/*
 * Shows a scan of four rows, browser privacy plus three sites, each drawing its status from the
 * statuses array. Every start launches one background thread per site URL. Each probe posts its
 * result through a handler to the thread that created the view, where it updates statuses and
 * redraws. resetStatuses sets fixed results instead of probing.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovia.vpn.helper.SettingsStore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import usa.vpn.unblock.proxy.usa.R;

public class ScanningFragment extends Fragment {
    /**
     * Parallel arrays indexed by row. The empty URL for row 0 means that row is never probed, and
     * its status text reads "secured" rather than the sites' "unblocked".
     */
    private static String[] siteNames = new String[]{"Browser privacy", "Youtube", "Facebook", "Twitter"};
    private static String[] siteUrls = new String[]{"", "http://www.youtube.com", "http://www.facebook.com", "http://www.twitter.com"};
    private static int[] siteIcons = new int[]{R.drawable.icon_website_browser, R.drawable.icon_website_youtube, R.drawable.icon_website_facebook, R.drawable.icon_website_twitter};

    /**
     * Posted from a probe thread; it maps reachable to 3 and unreachable to 0, then redraws.
     */
    private class ResultRunnable implements Runnable {
        private int index;
        private boolean reachable;

        public ResultRunnable(int index, boolean reachable) {
            this.index = index;
            this.reachable = reachable;
        }

        @Override
        public void run() {
            statuses[index] = reachable ? 3 : 0;
            updateStatuses();
        }
    }

    /**
     * Runs the blocking sleep and network call for one row off the UI thread.
     */
    private class ProbeThread extends Thread {
        private int index;

        public ProbeThread(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            boolean reachable = isReachable(siteUrls[index]);
            handler.post(new ResultRunnable(index, reachable));
        }
    }

    private Handler handler;
    private ViewGroup container;
    // 0 blocked, 1 scanning, 2 not secured, 3 secured/unblocked
    private int[] statuses = new int[]{1, 1, 1, 1};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A Handler created with no looper argument binds to the current thread's looper, so
        // results run on the thread that creates the view.
        handler = new Handler();
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_scanning, null);
        for (int i = 0; i < siteNames.length; ++i) {
            View itemView = inflater.inflate(R.layout.layout_website_item_view, null);
            ((TextView) itemView.findViewById(R.id.website_name)).setText(siteNames[i]);
            ((ImageView) itemView.findViewById(R.id.website_icon)).setImageResource(siteIcons[i]);
            // Added at index i so that updateStatuses finds row i with getChildAt(i).
            this.container.addView(itemView, i);
        }
        SettingsStore.getInstance().setScanShown(true);
        return this.container;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Draws the current statuses (all spinners at first) before the probes start.
        updateStatuses();
        // Each start probes again. Rows keep their last status until the new result arrives, and
        // row 0 keeps its status until resetStatuses.
        for (int i = 0; i < siteUrls.length; ++i) {
            if (!TextUtils.isEmpty(siteUrls[i])) {
                new ProbeThread(i).start();
            }
        }
    }

    /**
     * Without probing, row 0 becomes "not secured" and every site row becomes "blocked".
     */
    public void resetStatuses() {
        statuses[0] = 2;
        for (int i = 1; i < statuses.length; i++) {
            statuses[i] = 0;
        }
        updateStatuses();
    }

    private void updateStatuses() {
        // Results arriving after the fragment is detached are ignored.
        if (isAdded()) {
            for (int i = 0; i < statuses.length; ++i) {
                ProgressBar progressBar = (ProgressBar) this.container.getChildAt(i).findViewById(R.id.progressbar);
                TextView statusView = (TextView) this.container.getChildAt(i).findViewById(R.id.tv_status);
                switch (this.statuses[i]) {
                    case 0:
                        progressBar.setVisibility(View.GONE);
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(R.string.scanning_blocked);
                        statusView.setTextColor(getResources().getColor(R.color.scanning_red));
                        break;
                    case 1:
                        progressBar.setVisibility(View.VISIBLE);
                        statusView.setVisibility(View.GONE);
                        break;
                    case 2:
                        progressBar.setVisibility(View.GONE);
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(R.string.scanning_not_secured);
                        statusView.setTextColor(getResources().getColor(R.color.scanning_orange));
                        break;
                    case 3:
                        progressBar.setVisibility(View.GONE);
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setText(TextUtils.isEmpty(siteUrls[i]) ? R.string.scanning_secured : R.string.scanning_unblocked);
                        statusView.setTextColor(getResources().getColor(R.color.scanning_green));
                        break;
                    default:
                        progressBar.setVisibility(View.GONE);
                        statusView.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    private boolean isReachable(String url) {
        boolean reachable = false;
        try {
            // Waits a random 1 to 5 seconds (nextInt(5) = 2 gives 3000 ms), so results arrive at
            // staggered times. HTTP 200, or a redirect (one from http to https is not followed),
            // counts as reachable; any other code, exception or timeout counts as blocked.
            SystemClock.sleep((new Random().nextInt(5) + 1) * 1000);
            URL uri = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            int responseCode = conn.getResponseCode();
            // Only the status code is needed, so the connection is closed before the code is
            // checked.
            conn.disconnect();
            if (responseCode == 200 || responseCode / 100 == 3) {
                reachable = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return reachable;
    }
}
