package com.velvovia.vpn.data;

import co.allconnected.lib.VpnNode;

/**
 * The servers shared between the home screen and the server list while the app runs.
 */
public class ServerHolder {
    // Promo config read from the files dir or the shipped assets.
    public static final String PROMO_FILE = "main_promos.json";

    public static VpnNode currentServer;
    // Picked in the server list; null means the fastest server.
    public static VpnNode selectedServer;
    // Set when a server was picked and the VPN has not moved to it yet.
    public static boolean serverChanged;
}
