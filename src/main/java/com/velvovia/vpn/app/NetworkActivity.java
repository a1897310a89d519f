/*
 * Shows two server lists in a swipeable pager with a matching tab strip and lets the user refresh
 * them or pick one. A refresh first asks VpnManager whether a connection is up. If it is, a dialog
 * offers to disconnect. If not, every page's spinner is turned on and a forced NetworkChecker run
 * starts; its LIST_REFRESHED broadcast comes back through vpnActivateListener, which stops the
 * spinners and reloads both pages. Each ServerPageLayout wraps a ServerListLayout and an empty
 * view and shows one of them based on the list contents. The ad header state lives in the activity
 * fields headerAd and adHeaderView, which the page constructors read and updateAd later changes.
 */
package com.velvovia.vpn.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.utils.TaskExecutor;
import co.allconnected.lib.net.NetworkChecker;
import co.allconnected.lib.receiver.VpnActivateReceiver;
import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.stat.util.ErrorReporter;
import co.allconnected.lib.vip.activity.VipMainActivity;
import co.allconnected.lib.vip.billing.BillingAgent;

import com.velvovia.vpn.data.ServerHolder;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.SettingsStore;
import com.velvovia.vpn.helper.ToastUtils;
import com.velvovia.vpn.helper.VipChecker;
import com.velvovia.vpn.serverlist.ServerListAdapter;
import com.velvovia.vpn.view.CheckableTabLayout;
import com.velvovia.vpn.view.NativeAdLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import usa.vpn.unblock.proxy.usa.R;

/**
 * Server picker with two fixed pages. Page 0 is built as the VIP list. Page 1 is the other list,
 * and only it can carry the native ad header. Picking a usable server saves it to SettingsStore
 * and finishes with RESULT_OK.
 */
public class NetworkActivity extends BaseActivity {
    public static final String TAG = NetworkActivity.class.getSimpleName();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView leadingUpView;

    private Handler handler;
    private ServerPagerAdapter pagerAdapter;

    private boolean pendingRefresh;
    /**
     * When non-null on resume, ConnectTask applies this node 200 ms later and the field is
     * cleared; that resume then skips the list reload and the scroll-up hint.
     */
    private VpnNode pendingNode;
    /**
     * Set once the VIP-driven refresh from onStart is under way; the next LIST_REFRESHED event
     * clears it and logs whether any VIP servers came back.
     */
    private boolean waitingForVip;
    /**
     * Mirrors the VIP page's latest empty-state check and blocks the scroll-up hint in onResume
     * while that page is empty.
     */
    private boolean vipListEmpty;

    private LeadingUpTask leadingUpTask;

    /**
     * Ad for the "network_server" slot. It is taken in setupViews, or from the cache in updateAd
     * if still null, and destroyed in onDestroy.
     */
    private BaseAd headerAd;
    /**
     * Made by the ServerListLayout of page 1, the only page that builds an ad header, so one field
     * covers it. Null means no header view has been made yet.
     */
    private NativeAdLayout adHeaderView;

    /**
     * Shared by each page's empty-view refresh button and by the try-free banner, which are told
     * apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layoutRefresh) {
                refreshServers("refresh_btn");
            } else if (v.getId() == R.id.server_try_free_tv) {
                BillingAgent.getInstance(NetworkActivity.this).purchase("vpn_sub_1month_trial", "subs");
                StatTracker.logEvent(NetworkActivity.this, "vip_guide_click");
            }
        }
    };

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        public void onPageSelected(int position) {
            // CheckableTabLayout views keep their own checked flag, so each tab's custom view is
            // set here and only the tab at the new position ends up checked.
            for (int j = 0; j < tabLayout.getTabCount(); ++j) {
                TabLayout.Tab tab = tabLayout.getTabAt(j);
                if (tab == null) continue;
                View customView = tab.getCustomView();
                if (customView instanceof CheckableTabLayout) {
                    ((CheckableTabLayout) customView).setChecked(j == position);
                }
            }

            // Page 1 holds the ad header, so an ad is looked for in the cache on each visit to it
            // while none is held.
            if (position == 1 && headerAd == null) {
                updateAd();
            }
        }
    };

    private VpnActivateReceiver.Listener vpnActivateListener = new VpnActivateReceiver.Listener() {
        @Override
        public void onEvent(int status) {
            // Other statuses are ignored.
            if (status == VpnActivateReceiver.LIST_REFRESHED) {
                // Spinners go off before the reload. reloadList calls the adapter's refresh and
                // recomputes each page's empty state.
                pagerAdapter.stopAllRefreshing();
                pagerAdapter.reloadAll();

                // Re-reads the current node into the shared ServerHolder once the list has
                // changed.
                ServerHolder.selectedServer = AppUtils.getVpnNode();

                // Only the refresh started from onStart sets this flag, so the outcome is logged
                // for that run alone.
                if (waitingForVip) {
                    waitingForVip = false;
                    SettingsStore.getInstance().setVipServersRefreshed(true);

                    if (VpnManager.getInstance().getVipServers().size() > 0) {
                        StatTracker.logEvent(NetworkActivity.this, "stat_5_7_0_refresh_server_for_vip", "action", "finish_with_vip_servers");
                        // Marks the server as changed when VIP servers arrived, even though no row
                        // was picked.
                        ServerHolder.serverChanged = true;
                    } else {
                        StatTracker.logEvent(NetworkActivity.this, "stat_5_7_0_refresh_server_for_vip", "action", "finish_no_vip_servers");
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);

        // Created before setupViews and before any delayed post from onStart or onResume uses it.
        handler = new Handler();
        findViews();
        // Runs after findViews because it needs tabLayout and viewPager.
        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_server, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.menuRefresh) {
            refreshServers("action_bar");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide-out exit animation to every finish, including the one in applyServer.
        overridePendingTransition(0, R.anim.base_slide_right_out);
    }

    private void findViews() {
        leadingUpView = (ImageView) findViewById(R.id.imageViewLeadingUp);
        tabLayout = (TabLayout) findViewById(R.id.tabLayoutServers);
        viewPager = (ViewPager) findViewById(R.id.viewPagerServers);
    }

    private void setupViews() {
        // Must run before the pager adapter is built. The ServerListLayout constructor checks
        // headerAd to decide whether to add the ad header right away.
        headerAd = AdLoader.getAd(this, "network_server", false, false);

        pagerAdapter = new ServerPagerAdapter();
        // Turning the spinners off also runs updateEmptyState, so each page starts out showing
        // either its list or its empty view.
        pagerAdapter.stopAllRefreshing();
        viewPager.setAdapter(pagerAdapter);
        // Links the two both ways: a swipe selects the tab, and a tab tap moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(pageChangeListener);

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            // Tab 0 starts checked to match the pager's first page.
            tab.setCustomView(new CheckableTabLayout(this, pagerAdapter.getPageTitle(i), i == 0));
            tabLayout.addTab(tab);
        }

        // With no ad in hand and a non-premium user, an ad is preloaded so a later updateAd can
        // take it from the cache.
        if (headerAd == null && !VpnData.isVip()) {
            AdLoader.preloadAd(this, "network_server", new String[0]);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Disconnects first and then, 300 ms later, runs the refresh tagged "vip" and sets
        // waitingForVip so the next list result is logged as the VIP outcome.
        if (VipChecker.shouldRefreshForVip()) {
            VpnManager.getInstance().disconnect();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshServers("vip");
                    waitingForVip = true;
                    StatTracker.logEvent(NetworkActivity.this, "stat_5_7_0_refresh_server_for_vip", "action", "start");
                }
            }, 300);
        } else {
            // Normal start: cached data only stops the spinners, and a fetch runs only when there
            // is no cache.
            fetchServers(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so an ad that was cached while the activity was away can still be
        // shown.
        updateAd();
        if (pendingNode != null) {
            handler.postDelayed(new ConnectTask(pendingNode), 200);
            pendingNode = null;
        } else {
            pagerAdapter.reloadAll();
            // Hides the hint arrow before the delayed task may show it again.
            leadingUpView.setVisibility(View.INVISIBLE);
            // The hint runs at most once per activity instance, because leadingUpTask is only
            // cleared in onDestroy. It also needs a non-empty VIP list.
            if (leadingUpTask == null && !vipListEmpty) {
                leadingUpTask = new LeadingUpTask();
                new Handler().postDelayed(leadingUpTask, 500);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adHeaderView != null) {
            // The CTA animation is stopped while the screen is not in front.
            adHeaderView.stopCtaAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in fetchServers.
        VpnActivateReceiver.unregister(this, vpnActivateListener);
        leadingUpTask = null;

        if (headerAd != null) headerAd.destroy();
    }

    /**
     * Does nothing while a NetworkChecker run is active, so repeated taps start only one fetch.
     * Without resetPage and with VpnData.cache present, it only stops the spinners. Otherwise
     * it forces a network refresh whose result arrives through vpnActivateListener.
     */
    private void fetchServers(boolean resetPage) {
        if (!NetworkChecker.isRunning()) {
            if (!resetPage && VpnData.cache != null) {
                // Posted to the handler. ResetPagesTask(false) turns the spinners off, which
                // recomputes empty state without reloading the lists.
                handler.post(new ResetPagesTask(false));
            } else {
                // Registered before the checker is started, so its LIST_REFRESHED result reaches
                // vpnActivateListener.
                VpnActivateReceiver.register(this, vpnActivateListener);
                TaskExecutor.getInstance().execute(new NetworkChecker(this).forceRefresh(true));
            }
        }
    }

    private void showDisconnectDialog(final String from) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm it disconnects and, one second later, calls refreshServers again with
                // the same source tag. That call checks the connection again.
                VpnManager.getInstance().disconnect();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshServers(from);
                    }
                }, 1000);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.network_disconnect_to_refresh);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.network_disconnect, onClickListener);
        builder.show();

        // A pull-down leaves its own spinner running, and no fetch happens until the user
        // confirms, so every spinner is stopped here.
        pagerAdapter.stopAllRefreshing();
    }

    private void openVipPage() {
        startActivity(new Intent(this, VipMainActivity.class)
                .putExtra("from", "servers"));
    }

    private void logServerClick(String action) {
        Map<String, String> info = new HashMap<>();
        info.put("action", action);
        StatTracker.logEvent(getBaseContext(), "stat_3_4_0_click_server", info);
    }

    private void refreshServers(final String from) {
        if (VpnManager.getInstance().isConnected()) {
            showDisconnectDialog(from);
        } else {
            // Not connected: spinners on for both pages, and resetPage true makes fetchServers
            // skip the cache and force a network run.
            pagerAdapter.startAllRefreshing();
            fetchServers(true);

            Map<String, String> info = new HashMap<>();
            info.put("from", from);
            StatTracker.logEvent(getBaseContext(), "stat_3_4_3_server_refresh", info);
        }
    }

    private void applyServer(VpnNode node) {
        SettingsStore settings = SettingsStore.getInstance();
        // Persists the pick so it survives this activity; setServerSelected marks that the user
        // chose one.
        settings.setServerName(node.getName());
        settings.setServerArea(node.getArea());
        settings.setVipServer(node.isVip());
        settings.setServerSelected(true);

        Intent intent = getIntent();
        // Opened with the "timeout" extra, it bumps a stored counter. For example, a stored 2
        // becomes 3 and is logged as changed=3.
        if (intent != null && intent.getBooleanExtra("timeout", false)) {
            Map<String, String> data = new HashMap<>();
            int timeout = settings.getTimeoutChangeCount() + 1;
            settings.setTimeoutChangeCount(timeout);
            data.put("changed", String.valueOf(timeout));
            StatTracker.logEvent(getBaseContext(), "stat_3_2_0_vpn_timeout", data);
        }

        logServerClick(node.isVip() ? "click_vip_server" : "click_free_server");

        ServerHolder.serverChanged = true;
        // Type 2 nodes still set serverChanged but leave ServerHolder.selectedServer as it was.
        if (node.getType() != 2) {
            ServerHolder.selectedServer = node;
        }
        setResult(RESULT_OK);
        finish();
    }

    private void selectServer(VpnNode node) {
        // Any pick while disconnected, or a different server while connected, is applied. Picking
        // the server already in use while connected only shows a toast.
        if (!VpnManager.getInstance().isConnected()) {
            applyServer(node);
        } else if (!node.isSameServer(ServerHolder.selectedServer)) {
            applyServer(node);
        } else {
            ToastUtils.show(this, R.string.networt_same_server);
        }
    }

    /**
     * Defers applyServer for a node taken from pendingNode in onResume.
     */
    private class ConnectTask implements Runnable {
        private VpnNode node;

        private ConnectTask(VpnNode node) {
            this.node = node;
        }

        @Override
        public void run() {
            applyServer(node);
        }
    }

    /**
     * Owns both page views for the whole activity. instantiateItem and destroyItem only attach and
     * detach them, so lists and spinner state survive page changes.
     */
    private class ServerPagerAdapter extends PagerAdapter {
        private ServerPageLayout[] pages;

        private ServerPagerAdapter() {
            pages = new ServerPageLayout[2];
            pages[0] = new ServerPageLayout(NetworkActivity.this, true);
            pages[1] = new ServerPageLayout(NetworkActivity.this, false);
        }

        private void reloadAll() {
            for (ServerPageLayout page : pages) {
                page.reloadList();
            }
        }

        private void stopAllRefreshing() {
            for (ServerPageLayout page : pages) {
                page.setRefreshing(false);
            }
        }

        private void startAllRefreshing() {
            for (ServerPageLayout page : pages) {
                page.setRefreshing(true);
            }
        }

        public ServerPageLayout getServerPage() {
            // Returns page 1, the page that can carry the ad header, or null if the array is
            // missing or too short.
            return pages == null || pages.length < 2 ? null : pages[1];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, so identity matches a view to its item.
            return view == object;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gets the fast-server title; any other position gets the free-server
            // title.
            return (position == 0) ? getString(R.string.main_fast) : getString(R.string.network_free_server);
        }
    }

    @SuppressLint("ViewConstructor")
    private class ServerPageLayout extends FrameLayout {
        private ServerListLayout listPage;
        private View emptyView;
        private View tryFreeView;

        private boolean isVipPage;

        public ServerPageLayout(Context context, boolean isVipPage) {
            super(context);

            this.listPage = new ServerListLayout(context, isVipPage);
            this.emptyView = LayoutInflater.from(NetworkActivity.this).inflate(R.layout.layout_server_empty, null);
            emptyView.findViewById(R.id.layoutRefresh).setOnClickListener(clickListener);

            this.isVipPage = isVipPage;
            addView(listPage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(emptyView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // The try-free banner exists only on the VIP page for users who are not premium when
            // the page is built. Otherwise tryFreeView stays null, which is why every use is
            // null-checked.
            if (isVipPage && !VpnData.isVip()) {
                tryFreeView = LayoutInflater.from(NetworkActivity.this).inflate(R.layout.layout_try_free, null);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.BOTTOM;
                // The banner sits at the bottom, lifted 40 dp.
                layoutParams.bottomMargin = AppUtils.dpToPx(40);
                addView(tryFreeView, layoutParams);
                tryFreeView.findViewById(R.id.server_try_free_tv).setOnClickListener(clickListener);
            }
        }

        public ServerListLayout getListPage() {
            return listPage;
        }

        public void reloadList() {
            listPage.clearServers();
            updateEmptyState();
        }

        public void setRefreshing(boolean refreshing) {
            // While refreshing, the list is shown even when empty so its spinner is visible. When
            // refreshing stops, the empty state decides again.
            if (refreshing) {
                emptyView.setVisibility(GONE);
                listPage.setVisibility(VISIBLE);
                if (tryFreeView != null) {
                    tryFreeView.setVisibility(VISIBLE);
                }
            } else {
                updateEmptyState();
            }
            listPage.setRefreshing(refreshing);
        }

        /**
         * On the VIP page this also updates vipListEmpty, which gates the hint in onResume.
         */
        public void updateEmptyState() {
            if (isListEmpty()) {
                emptyView.setVisibility(VISIBLE);
                listPage.setVisibility(GONE);
                if (tryFreeView != null) {
                    tryFreeView.setVisibility(GONE);
                }
                if (isVipPage) {
                    vipListEmpty = true;
                }
            } else {
                emptyView.setVisibility(GONE);
                listPage.setVisibility(VISIBLE);
                if (tryFreeView != null) {
                    tryFreeView.setVisibility(VISIBLE);
                }
                if (isVipPage) {
                    vipListEmpty = false;
                }
            }
        }

        private boolean isListEmpty() {
            // The list counts as empty unless some row has a host and either scores above zero or
            // is a VIP row seen by a free user. Example: a premium user whose rows all score 0
            // sees the empty view.
            if (listPage.getServerCount() <= 0) return true;

            List<VpnNode> nodes = listPage.getNodes();
            if (nodes == null || nodes.size() == 0) return true;

            final boolean isFreeUser = !VpnData.isVip();
            for (VpnNode node : nodes) {
                if (TextUtils.isEmpty(node.getHost())) continue;

                // && binds tighter than ||, so this reads as score > 0 || (isVip && isFreeUser).
                // VIP rows keep the list visible for free users even at zero score.
                if (node.getScore() > 0 || node.isVip() && isFreeUser) {
                    return false;
                }
            }
            return true;
        }
    }

    @SuppressLint("ViewConstructor")
    private class ServerListLayout extends SwipeRefreshLayout {
        private ServerListAdapter adapter;
        private ListView listView;

        private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServers("pull_down");
            }
        };

        private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                final int headerCount = listView.getHeaderViewsCount();
                // Taps on header rows, such as the ad, and on positions past the adapter are
                // dropped. Example: with one header, position 3 maps to adapter item 2.
                if (position < headerCount || position >= adapter.getCount() + headerCount) return;

                VpnNode node = (VpnNode) adapter.getItem(position - headerCount);
                // A VIP row for a free user opens the VIP page. A row scoring 0 or less asks for a
                // refresh. Only a row that passes both checks is selected.
                if (node.isVip() && !VpnData.isVip()) {
                    openVipPage();
                } else if (node.getScore() <= 0) {
                    Toast.makeText(NetworkActivity.this, R.string.network_notify_refresh, Toast.LENGTH_LONG).show();
                } else {
                    selectServer(node);
                }
            }
        };

        public ServerListLayout(Context context, boolean isVipPage) {
            super(context);
            setBackgroundColor(getResources().getColor(co.allconnected.lib.vip.R.color.white));

            listView = new ListView(getContext());
            // Added before setAdapter, and only on the non-VIP page for a free user with an ad
            // already in hand. Adding a header after setAdapter can throw on older platform
            // versions, which addAdHeader guards with a catch.
            if (!isVipPage && !VpnData.isVip() && headerAd != null) {
                adHeaderView = new NativeAdLayout(context);
                listView.addHeaderView(adHeaderView);
            }
            adapter = new ServerListAdapter(NetworkActivity.this, isVipPage);
            listView.setAdapter(adapter);
            listView.setDivider(null);
            listView.setOnItemClickListener(itemClickListener);
            addView(listView);

            setOnRefreshListener(refreshListener);
        }

        public void addAdHeader(Context context) {
            if (adHeaderView == null) {
                // Reuses the existing header view if one was made.
                adHeaderView = new NativeAdLayout(context);
            }
            try {
                listView.addHeaderView(adHeaderView);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

        public void removeAdHeader() {
            if (adHeaderView != null) {
                // The field keeps the view after removal. updateAd adds a header only while the
                // field is null.
                listView.removeHeaderView(adHeaderView);
            }
        }

        public int getServerCount() {
            return adapter.getCount();
        }

        public List<VpnNode> getNodes() {
            return adapter.getServers();
        }

        public void clearServers() {
            adapter.refresh();
        }
    }

    private class ResetPagesTask implements Runnable {
        /**
         * True would also reload the lists after the spinners stop; the shown caller passes false.
         */
        private boolean showLoading = false;

        private ResetPagesTask(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        public void run() {
            pendingRefresh = false;
            pagerAdapter.stopAllRefreshing();
            if (showLoading) {
                pagerAdapter.reloadAll();
            }
        }
    }

    private class LeadingUpTask implements Runnable {
        @Override
        public void run() {
            // Shows the scroll-up hint arrow and plays its animation.
            leadingUpView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(NetworkActivity.this, R.anim.leading_up);
            leadingUpView.startAnimation(animation);
        }
    }

    private void updateAd() {
        // Premium users skip the ad entirely.
        if (!VpnData.isVip()) {
            ServerListLayout listLayout = null;
            ServerPageLayout pageLayout = pagerAdapter.getServerPage();
            if (pageLayout != null) listLayout = pageLayout.getListPage();
            if (headerAd == null) {
                headerAd = AdLoader.getCachedAd(this, "network_server");
            }

            // No ad: drop the header from page 1 if one was made. Ad present: add the header if
            // none exists, then bind it.
            if (headerAd == null) {
                if (adHeaderView != null && listLayout != null) {
                    listLayout.removeAdHeader();
                }
            } else {
                if (adHeaderView == null && listLayout != null) {
                    listLayout.addAdHeader(this);
                }
                // Only native ads are bound to the header view. Other ad types leave it unbound.
                if (headerAd instanceof BaseNativeAd) {
                    adHeaderView.bindAd((BaseNativeAd) headerAd);
                }
            }
        }
    }
}
