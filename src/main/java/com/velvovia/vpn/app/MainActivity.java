/*
 * Adds five fragments in one transaction: the menu in the drawer, the connect button, home, scan
 * and the splash. It then handles a deep link and uploads saved speed test results. Its public
 * methods show and hide the splash, lock or close the drawer, and give the connect button's
 * centre. A server pick made elsewhere is signalled through ServerHolder.serverChanged, which
 * tryRefreshConnect, refreshServers and the delayed scheduleRefresh consume.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import co.allconnected.lib.VpnManager;

import com.velvovia.vpn.data.ServerHolder;
import com.velvovia.vpn.fragment.ConnectFragment;
import com.velvovia.vpn.fragment.MainFragment;
import com.velvovia.vpn.fragment.MenuFragment;
import com.velvovia.vpn.fragment.ScanningFragment;
import com.velvovia.vpn.fragment.SpeedTestFragment;
import com.velvovia.vpn.fragment.SplashFragment;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.SettingsStore;

import usa.vpn.unblock.proxy.usa.R;

/**
 * Launcher: the home content (connect button, features, site scan) with the menu in a drawer and
 * the splash on top until it exits.
 */
public class MainActivity extends BaseActivity {
    /**
     * Lets onActivityResult tell the exit screen's answer apart from other results.
     */
    private static final int REQUEST_EXIT = 1001;

    private DrawerLayout drawerLayout;
    private View splashContainer;
    private View connectContainer;
    private ConnectFragment connectFragment;
    private SplashFragment splashFragment;
    private MainFragment mainFragment;
    /**
     * True after hideSplash and false again once showAppWallSplash brings the splash back.
     */
    private boolean wallOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        splashContainer = findViewById(R.id.splash_container);
        connectContainer = findViewById(R.id.connect_container);

        MenuFragment menuFragment = new MenuFragment();
        menuFragment.setDrawerLayout(drawerLayout);
        connectFragment = new ConnectFragment();
        splashFragment = new SplashFragment();
        mainFragment = new MainFragment();
        // All five fragments go in a single commit, so they attach together.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.menu_container, menuFragment)
                .add(R.id.connect_container, connectFragment)
                .add(R.id.home_container, mainFragment)
                .add(R.id.scan_container, new ScanningFragment())
                .add(R.id.splash_container, splashFragment)
                .commit();

        AppUtils.handleDeepLink(this);
        SpeedTestFragment.uploadSavedResults(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the exit screen decides, and this activity
        // finishes only when that screen returns RESULT_OK. Because super is not called,
        // BaseActivity's back-ad handling does not run here.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            startActivityForResult(new Intent(this, ExitActivity.class), REQUEST_EXIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK) {
            finish();
        }
    }

    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void hideSplash() {
        splashContainer.setVisibility(View.GONE);
        wallOpened = true;
        // Besides hiding the splash, this notifies the home fragment that the wall is open.
        mainFragment.onWallOpened();
    }

    /**
     * Shows the splash again while its ad is on screen.
     */
    public void showAppWallSplash() {
        splashContainer.setVisibility(View.VISIBLE);
        wallOpened = false;
    }

    public void removeSplashFragment() {
        if (splashFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // has been saved. Nulling the field makes a second call do nothing.
            getSupportFragmentManager().beginTransaction().remove(splashFragment).commitAllowingStateLoss();
            splashFragment = null;
        }
    }

    /**
     * The centre of the connect button, which the splash shrinks into.
     */
    public float getBirdCenterX() {
        int[] location = new int[2];
        connectContainer.getLocationInWindow(location);
        // getLocationInWindow gives the top-left corner in window coordinates, and half the width
        // is added for the centre. For example, left 100 and width 200 give 200.
        return location[0] + connectContainer.getWidth() / 2f;
    }

    public float getBirdCenterY() {
        int[] location = new int[2];
        connectContainer.getLocationInWindow(location);
        return location[1] + connectContainer.getHeight() / 2f;
    }

    /**
     * After the first splash: reconnects to a server picked meanwhile, or connects when
     * "auto-connect on app start" is on.
     */
    public void tryRefreshConnect() {
        // A pending server pick wins over auto-connect: refreshServers connects to it whatever the
        // auto-connect switch says.
        if (ServerHolder.serverChanged) {
            refreshServers();
        } else if (SettingsStore.getInstance().isAutoConnectOnVpnStart(true) && !VpnManager.getInstance().isConnected()
                && !VpnManager.getInstance().isConnecting() && !connectFragment.isPolicyShown()) {
            // As in ConnectFragment.onServersReady, no auto-connect while the first-run privacy line shows.
            connectFragment.connectWithCurrentNode();
        }
    }

    /**
     * A server was picked in NetworkActivity: it becomes current and the VPN reconnects to it.
     */
    public void refreshServers() {
        if (!ServerHolder.serverChanged) {
            return;
        }
        // The flag is cleared first, so a scheduled refresh that arrives later returns at once
        // instead of reconnecting again.
        ServerHolder.serverChanged = false;
        // selectedServer may be null, which means the fastest server. AppUtils.getVpnNode decides
        // which node becomes current.
        ServerHolder.currentServer = AppUtils.getVpnNode(ServerHolder.selectedServer);
        if (VpnManager.getInstance().isConnected() || VpnManager.getInstance().isConnecting()) {
            // A live or pending connection is dropped before connecting to the new node.
            VpnManager.getInstance().disconnect();
        }
        connectFragment.connectWithCurrentNode();
    }

    public void scheduleRefresh() {
        // After 500 ms the refresh runs only if the activity is not finishing. refreshServers
        // still returns at once when no pick was made meanwhile.
        AppContext.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    refreshServers();
                }
            }
        }, 500);
    }

    /**
     * The drawer is closed while a connection is set up.
     */
    public void setConnecting(boolean connecting) {
        if (connecting) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Busy while the splash is still up.
     */
    public boolean isBusy() {
        // Busy follows the splash's visibility, so showAppWallSplash makes the activity busy
        // again.
        return splashContainer.getVisibility() == View.VISIBLE;
    }

    public boolean getWallOpened() {
        return wallOpened;
    }
}
