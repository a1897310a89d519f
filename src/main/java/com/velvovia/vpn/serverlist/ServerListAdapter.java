/*
 * Feeds a list view with VPN servers for either the free or the VIP list, chosen once by the
 * vipMode constructor flag. refresh must run before the list shows anything. It rebuilds the
 * server list with a placeholder fastest entry first, works out which row to highlight from
 * SettingsStore, ServerHolder and VIP status, then notifies the view. bindView turns each node
 * into a recycled row showing name, area, flag, signal icon and highlight.
 */
package com.velvovia.vpn.serverlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.utils.CountryUtils;
import co.allconnected.lib.data.VpnData;

import com.velvovia.vpn.data.ServerHolder;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import usa.vpn.unblock.proxy.usa.R;

public class ServerListAdapter extends BaseAdapter {
    public static final String TAG = ServerListAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private List<VpnNode> servers;
    /**
     * Indexed directly by a node's signal value, so every signal must lie in 0–4; index 0 holds
     * the full-signal icon.
     */
    private Drawable[] signalIcons;
    /**
     * Holds the chosen node, or null when the stored node id is empty.
     */
    private VpnNode selectedServer;
    private boolean vipMode;
    /**
     * True when no concrete server is chosen and the VIP state matches this list, which makes the
     * fastest row the highlighted one.
     */
    private boolean fastestSelected;

    public ServerListAdapter(Context context, boolean vipMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.vipMode = vipMode;
        this.signalIcons = new Drawable[5];
        signalIcons[0] = context.getResources().getDrawable(R.drawable.server_signal_full);
        signalIcons[1] = context.getResources().getDrawable(R.drawable.server_signal_1);
        signalIcons[2] = context.getResources().getDrawable(R.drawable.server_signal_2);
        signalIcons[3] = context.getResources().getDrawable(R.drawable.server_signal_3);
        signalIcons[4] = context.getResources().getDrawable(R.drawable.server_signal_4);
    }

    public void refresh() {
        servers = loadServers();
        updateSelection();
        notifyDataSetChanged();
    }

    public List<VpnNode> getServers() {
        return servers;
    }

    private void updateSelection() {
        SettingsStore store = SettingsStore.getInstance();
        String nodeId = store.getSelectedNodeId();
        boolean vipEnable = store.isVipEnabled();

        // An empty stored id means no concrete server is chosen; otherwise the live ServerHolder
        // node is preferred over the one from AppUtils.
        if (TextUtils.isEmpty(nodeId)) {
            selectedServer = null;
        } else {
            if (ServerHolder.currentServer != null) {
                selectedServer = ServerHolder.currentServer;
            } else {
                selectedServer = AppUtils.getVpnNode();
            }
        }

        // The "fastest server" row is selected when no concrete server is chosen for this list
        if (vipEnable) {
            // With the VIP switch enabled, the stored VIP choice decides which list owns the
            // fastest highlight; otherwise the user's VIP status does. For example, with no stored
            // id, the switch off and a non-VIP user, the free list (vipMode false) highlights its
            // fastest row and the VIP list highlights none.
            boolean selectedVip = store.isVipSelected();
            fastestSelected = selectedServer == null && selectedVip == vipMode;
        } else {
            fastestSelected = selectedServer == null && VpnData.isVip() == vipMode;
        }
    }

    private List<VpnNode> loadServers() {
        List<VpnNode> nodes = new ArrayList<>();

        // This placeholder has no country set, so bindView labels it as the fastest server and
        // gives it the fastest-row highlight; signal 4 selects signalIcons[4] on free rows.
        VpnNode fastest = new VpnNode();
        fastest.setVip(vipMode);
        fastest.setPort(3001);
        fastest.setSignal(4);
        fastest.setType(2);
        nodes.add(fastest);

        if (vipMode) {
            List<VpnNode> allNodes = VpnManager.getInstance().getVipServers(true);
            List<VpnNode> netflixNode = new ArrayList<>();
            boolean isVip = VpnData.isVip();
            for (VpnNode node : allNodes) {
                // Nodes whose area contains the marker are pulled forward; for VIP users a
                // zero-signal one is left where it was.
                if (node.getArea().contains("Netflix")) {
                    if (!isVip) {
                        netflixNode.add(node);
                    } else if (node.getSignal() != 0) {
                        netflixNode.add(node);
                    }
                }
            }
            // Netflix servers go to the top of the list
            allNodes.removeAll(netflixNode);
            // Removing the matched nodes and inserting them at index 0 moves them ahead of the
            // rest while keeping their order: [A, M1, B, M2] becomes [M1, M2, A, B], all after the
            // fastest placeholder.
            allNodes.addAll(0, netflixNode);
            nodes.addAll(allNodes);
        } else {
            nodes.addAll(VpnManager.getInstance().getFreeServers(true));
        }

        return nodes;
    }

    @Override
    public int getCount() {
        // Zero until refresh has run, which keeps getItem and getView from touching the null list.
        return servers == null ? 0 : servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnNode server = servers.get(position);
        if (server == null) return null;

        return bindView(server, convertView);
    }

    private View bindView(VpnNode server, View convertView) {
        ViewHolder holder;
        // A new row is inflated and its child views are cached in a ViewHolder tag, while a
        // recycled row reuses that holder. For this reason, each view touched below is reset on
        // every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_network_listitem, null);
            holder.serverName = (TextView) convertView.findViewById(R.id.textViewServer);
            holder.areaName = (TextView) convertView.findViewById(R.id.textViewArea);
            holder.signalView = (ImageView) convertView.findViewById(R.id.imageViewSignal);
            holder.flagView = (ImageView) convertView.findViewById(R.id.imageViewFlag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String country;
        if (TextUtils.isEmpty(server.getCountry())) {
            // An empty country marks the fastest entry.
            country = context.getString(R.string.fastest_server);
        } else {
            country = CountryUtils.getCountryName(server.getCountry());
        }

        if (server.isVip()) {
            // VIP rows get a "VIP " prefix whose first three letters makeVipLabel colours.
            holder.serverName.setText(makeVipLabel("VIP " + country));
        } else {
            holder.serverName.setText(country);
        }
        
        // Visibility is set in both branches because a recycled row may still carry the other
        // state.
        if (TextUtils.isEmpty(server.getArea())) {
            holder.areaName.setVisibility(View.GONE);
        } else {
            holder.areaName.setText(server.getArea());
            holder.areaName.setVisibility(View.VISIBLE);
        }
        holder.flagView.setImageResource(AppUtils.getCountryFlagRes(server.getCountry()));
        holder.signalView.setImageDrawable(signalIcons[server.getSignal()]);

        // VIP rows replace the indexed icon with the turbo icon when the node has signal or the
        // user is not VIP. They get the full icon only when a VIP user views a zero-signal node.
        if (server.isVip()) {
            if (server.getSignal() > 0 || !VpnData.isVip()) {
                holder.signalView.setImageResource(R.drawable.server_signal_turbo);
            } else {
                holder.signalView.setImageResource(R.drawable.server_signal_full);
            }
        } else {
            holder.signalView.setImageDrawable(signalIcons[server.getSignal()]);
        }

        // A concrete selection matches through isSameServer; otherwise the fastest row is
        // highlighted only when fastestSelected holds. The default background is set explicitly so
        // a recycled row loses any old highlight.
        if (selectedServer != null && selectedServer.isSameServer(server)) {
            convertView.setBackgroundResource(R.color.color_server_select);
        } else if (fastestSelected && TextUtils.isEmpty(server.getCountry())) {
            convertView.setBackgroundResource(R.color.color_server_select);
        } else {
            convertView.setBackgroundResource(R.drawable.selector_network_item_background);
        }

        return convertView;
    }

    private SpannableString makeVipLabel(String text) {
        SpannableString spanString = new SpannableString(text);
        // Colours characters 0 to 2, which is the "VIP" prefix built in bindView.
        spanString.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.color_vip_yellow)),
                0, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return spanString;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView areaName;
        TextView serverName;
        ImageView signalView;
        ImageView flagView;
    }
}
