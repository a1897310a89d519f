package com.velvovia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.velvovia.vpn.app.AppContext;

/**
 * The app under Robolectric: the Facebook SDK's advertising-id bind is never answered here, and
 * manifest permissions are not granted by the host.
 */
public class TestApp extends AppContext {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }
}
