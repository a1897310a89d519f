/*
 * Prepares the Robolectric application before AppContext starts. attachBaseContext makes one bind
 * action fail at once and grants two permissions. onCreate then resets the static fields of the
 * listed classes by reflection and writes a server list built by Peers. It turns on local web
 * routing and only then calls super.onCreate, so the app starts from those statics and that list.
 * Any failure in either step becomes an IllegalStateException that aborts the start.
 */
package com.velvovia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.velvovia.vpn.app.AppContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app under Robolectric: the Facebook SDK's advertising-id bind is never answered here,
 * manifest permissions are not granted by the host, and the singletons of the previous test (one
 * JVM runs them all) are cleared before the app starts again. The server list it loads names the
 * local VPN node of {@link Peers}.
 */
public class TestApp extends AppContext {
    /**
     * Fully qualified names; each must load, since Class.forName throws for a missing class and
     * the catch below stops the app start.
     */
    private static final String[] STATEFUL = {
            "com.velvovia.vpn.data.ServerHolder", "com.velvovia.vpn.helper.WifiChangeNotifier",
            "com.velvovia.vpn.helper.SettingsStore", "com.velvovia.vpn.lifecycle.ReturnAdLifecycleCallbacks",
            "com.velvovia.vpn.ads.AdManager", "co.allconnected.lib.ad.HomeAdActivity",
            "co.allconnected.lib.ad.AdSettings", "co.allconnected.lib.ad.AdLoader",
            "co.allconnected.lib.net.NetworkChecker", "co.allconnected.lib.vip.billing.BillingAgent",
            "co.allconnected.lib.VpnManager", "co.allconnected.lib.data.VpnData",
            "co.allconnected.lib.receiver.VpnActivateReceiver", "co.allconnected.lib.helper.ActivityHelper",
            "co.allconnected.lib.ad.image.ImageLoader"};

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Robolectric then answers a bindService for this action with false instead of leaving the
        // connection pending.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Only these two permissions are granted.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Override
    public void onCreate() {
        try {
            for (String name : STATEFUL) {
                // getDeclaredFields covers only the class's own fields, not inherited ones;
                // instance fields are passed over.
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod)) {
                        continue;
                    }
                    field.setAccessible(true);
                    // Non-final statics are overwritten: booleans with false, every other type
                    // with null. A final static keeps its object; if it is a collection or map it
                    // is emptied in place, and other final values stay as they are.
                    if (!Modifier.isFinal(mod)) {
                        field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                    } else if (field.get(null) instanceof java.util.Collection) {
                        ((java.util.Collection<?>) field.get(null)).clear();
                    } else if (field.get(null) instanceof java.util.Map) {
                        ((java.util.Map<?, ?>) field.get(null)).clear();
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            // The node list is built for the port Peers supplies, then handed to serverList with
            // this context.
            Peers.serverList(this, Peers.nodes(Peers.nodePort()));
            Peers.routeWebLocally();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Runs last so the app's own start sees the cleared statics and the written server list.
        super.onCreate();
    }
}
