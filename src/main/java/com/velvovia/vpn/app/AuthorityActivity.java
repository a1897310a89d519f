/*
 * Transparent screen that obtains VPN permission, then connects to the currently chosen server and
 * closes itself on every path. When consent is needed, the system dialog is launched and its
 * outcome arrives in onActivityResult; otherwise it connects straight away.
 */
package com.velvovia.vpn.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.stat.util.ErrorReporter;

import com.velvovia.vpn.data.ServerHolder;

import usa.vpn.unblock.proxy.usa.R;

public class AuthorityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);

        // prepare returns null once VPN permission is already granted, so the consent screen is
        // skipped, the connection starts at once and this transparent screen closes.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                // The same request code is checked in onActivityResult, so the two must change
                // together.
                startActivityForResult(intent, 10019);
            } catch (ActivityNotFoundException e) {
                ErrorReporter.report(e);
                finish();
            }
        } else {
            connectVpn();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10019 && resultCode == RESULT_OK) {
            connectVpn();
        }

        // Runs whether the user approved or declined, so a refusal simply closes the screen
        // without connecting.
        finish();
    }

    private void connectVpn() {
        // Skips connecting when a session is already up, so repeated launches do not restart it.
        if (!VpnManager.getInstance().isConnected()) {
            VpnManager.getInstance().connect(ServerHolder.currentServer);
        }
    }
}
