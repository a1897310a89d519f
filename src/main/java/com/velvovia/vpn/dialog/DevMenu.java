/*
 * Shows a non-cancelable dialog for entering a VPN server address, port, protocol and key, all
 * kept in the private "vpn.prefs" preferences. The fields are prefilled from the saved "ip",
 * "port", "proto" and "key" entries. When one of those is absent, its matching "last_" entry is
 * used instead. The current user's two ids are shown as labels. On save, an empty address removes
 * all four entries; otherwise all four are written together with apply().
 */
package com.velvovia.vpn.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import co.allconnected.lib.data.VpnData;

import usa.vpn.unblock.proxy.usa.R;

public class DevMenu {

    public static Dialog show(final Activity activity) {
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_set_server, null);
        final SharedPreferences prefs = activity.getSharedPreferences("vpn.prefs", Activity.MODE_PRIVATE);
        // Each value falls back to its "last_" key only when the primary key is missing entirely;
        // a null string or a port of 0 leaves the matching field blank.
        String ip = prefs.getString("ip", prefs.getString("last_ip", null));
        int port = prefs.getInt("port", prefs.getInt("last_port", 0));
        String proto = prefs.getString("proto", prefs.getString("last_proto", null));
        String key = prefs.getString("key", prefs.getString("last_key", null));
        if (ip != null) {
            ((TextView)view.findViewById(R.id.editTextIp)).setText(ip);
        }
        if (key != null) {
            ((TextView)view.findViewById(R.id.editTextKey)).setText(key);
        }

        if (port > 0) {
            ((TextView)view.findViewById(R.id.editTextPort)).setText(String.valueOf(port));
        }

        // A proto matching neither "udp" nor "tcp" (case ignored) checks neither button, and
        // saving with TCP unchecked stores "udp".
        if ("udp".equalsIgnoreCase(proto)) {
            ((RadioButton)view.findViewById(R.id.radioButtonUdp)).setChecked(true);
        }

        if ("tcp".equalsIgnoreCase(proto)) {
            ((RadioButton)view.findViewById(R.id.radioButtonTcp)).setChecked(true);
        }

        // With no user loaded, both labels show 0 instead of an id.
        if (VpnData.user == null) {
            ((TextView)view.findViewById(R.id.textViewUserId)).setText("真实ID:" + 0);
            ((TextView)view.findViewById(R.id.textViewUid)).setText("虚拟ID:" + 0);
        } else {
            ((TextView)view.findViewById(R.id.textViewUserId)).setText("真实ID:" + VpnData.user.userId);
            ((TextView)view.findViewById(R.id.textViewUid)).setText("虚拟ID:" + VpnData.user.virtualId);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String portStr = ((TextView)view.findViewById(R.id.editTextPort)).getText().toString();
                int port = 0;
                // An empty port field, or one that is no int, is stored as 0.
                if (!TextUtils.isEmpty(portStr)) {
                    try {
                        port = Integer.parseInt(portStr);
                    } catch (NumberFormatException ignore) {
                    }
                }
                String ip = ((TextView)view.findViewById(R.id.editTextIp)).getText().toString();
                String proto = ((RadioButton)view.findViewById(R.id.radioButtonTcp)).isChecked() ? "tcp" : "udp";
                String key = ((TextView)view.findViewById(R.id.editTextKey)).getText().toString();
                // The address alone decides. For example, an empty ip with port "1194" still
                // removes every entry, while a non-empty ip with a blank port field stores port 0.
                if (TextUtils.isEmpty(ip)) {
                    // remove
                    prefs.edit().remove("ip").remove("port").remove("proto").remove("key").apply();
                } else {
                    // set
                    prefs.edit().putString("ip", ip).putInt("port", port).putString("proto", proto).putString("key", key).apply();
                }
            }
        });

        // show() creates and displays the dialog in one step; it is returned so the caller can
        // dismiss it.
        return builder.show();
    }
}
