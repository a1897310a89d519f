/*
 * Drives the drawer menu. Each item's click closes the drawer and refuses to act while a VPN
 * connection is being set up; otherwise it posts a matching action to a handler with a 200 ms
 * delay, and that action opens a screen and logs a stat event. The activity and handler are
 * captured in onCreate, and both the click listener and the posted actions rely on them. onResume
 * shows or hides the VIP and invite-bonus items from current flags each time the menu comes back.
 * The drawer is set from outside through setDrawerLayout and may stay null.
 */
package com.velvovia.vpn.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.fb.activity.ACFeedbackActivity;
import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.vip.activity.VipMainActivity;

import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.SettingsStore;
import com.velvovia.vpn.helper.ToastUtils;

import usa.vpn.unblock.proxy.usa.R;

public class MenuFragment extends Fragment {
    private FragmentActivity activity;
    private Handler handler;
    private DrawerLayout drawerLayout;
    private View vipView;
    private View inviteBonusView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main_settings, null);
        // All six clickable items share one listener, which tells them apart by view id.
        view.findViewById(R.id.menu_vip_tv).setOnClickListener(menuClickListener);
        view.findViewById(R.id.menu_diagnose_tv).setOnClickListener(menuClickListener);
        view.findViewById(R.id.menu_help_tv).setOnClickListener(menuClickListener);
        view.findViewById(R.id.menu_invite_layout).setOnClickListener(menuClickListener);
        view.findViewById(R.id.menu_like_tv).setOnClickListener(menuClickListener);
        view.findViewById(R.id.menu_setting_tv).setOnClickListener(menuClickListener);
        // This is the same view as the VIP menu item wired above, kept so onResume can toggle it.
        vipView = view.findViewById(R.id.menu_vip_tv);
        inviteBonusView = view.findViewById(R.id.menu_invite_bonus_tv);
        return view;
    }

    @Override
    public void onDestroy() {
        // A menu action still waiting for its delay would run without an activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so a change to VIP or invite availability made on another screen
        // shows when the menu returns.
        vipView.setVisibility(VpnData.isVipEnabled() ? View.VISIBLE : View.GONE);
        inviteBonusView.setVisibility(AppUtils.isFacebookInviteEnabled() ? View.VISIBLE : View.GONE);
    }


    /**
     * Each Runnable is a field of the listener, so every click on an item posts the same instance,
     * and removeCallbacksAndMessages(null) in onDestroy cancels all of them at once.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        private Runnable settingRunnable = new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, SettingActivity.class));
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "settings");
            }
        };
        private Runnable likeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from building or starting the page intent are printed and
                    // dropped, so a failed launch leaves the menu running and logs no like event.
                    startActivity(AppUtils.createFacebookPageIntent(activity, getString(R.string.facebook_page_id)));
                    StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "like");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        private Runnable inviteRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked when the action runs, not when clicked, so the flag's value 200 ms after
                // the tap decides between the invite dialog and the share screen.
                if (AppUtils.isFacebookInviteEnabled()) {
                    AppUtils.showFacebookInvite(activity, AppUtils.getFacebookInviteUrl(activity));
                    // Only the invite branch marks the invite as clicked; the share branch leaves
                    // that setting unchanged.
                    SettingsStore.getInstance().setInviteClicked(true);
                    StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "invite");
                } else {
                    startActivity(new Intent(getActivity(), ShareActivity.class));
                    // The share branch logs two events: one for opening the share screen and one
                    // for the menu action.
                    StatTracker.logEvent(getActivity(), "stat_4_2_0_share", "action", "open_share");
                    StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "share");
                }
            }
        };

        private Runnable vipRunnable = new Runnable() {
            @Override
            public void run() {
                getActivity().startActivity(new Intent(getActivity(), VipMainActivity.class).putExtra("from", "menu"));
            }
        };

        private Runnable helpRunnable = new Runnable() {
            @Override
            public void run() {
                Intent feedbackIntent = new Intent(activity, ACFeedbackActivity.class);
                // User id, token and the VIP-based email flag are added only when a user record
                // exists; with none, the feedback screen opens with no account extras.
                if (VpnData.user != null) {
                    feedbackIntent.putExtra("user_id", VpnData.user.userId);
                    feedbackIntent.putExtra("token", VpnData.user.token);
                    feedbackIntent.putExtra("email_required", VpnData.isVip());
                }
                startActivity(feedbackIntent);
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "help");
            }
        };

        private Runnable diagnoseRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, VpnDiagnoseActivity.class));
                StatTracker.logEvent(activity, "stat_4_7_0_diagnose", "scene", "menu");
                StatTracker.logEvent(getActivity(), "stat_5_1_0_setting", "action", "diag");
            }
        };

        @Override
        public void onClick(View v) {
            // The drawer is closed before the connecting check, so it closes even when the click
            // is then refused with a toast.
            if (drawerLayout != null)
                drawerLayout.closeDrawers();
            // Menu actions are blocked while a VPN connection is being set up
            if (VpnManager.getInstance().isConnecting()) {
                ToastUtils.show(getContext(), getString(R.string.connecting_click));
                return;
            }

            if (v.getId() == R.id.menu_setting_tv) {
                // Every item uses the same 200 ms delay, for example a tap on Settings at t=0
                // closes the drawer at once and starts SettingActivity about 200 ms later on the
                // handler's thread.
                handler.postDelayed(settingRunnable, 200);
            } else if (v.getId() == R.id.menu_like_tv) {
                handler.postDelayed(likeRunnable, 200);
            } else if (v.getId() == R.id.menu_vip_tv) {
                handler.postDelayed(vipRunnable, 200);
            } else if (v.getId() == R.id.menu_help_tv) {
                handler.postDelayed(helpRunnable, 200);
            } else if (v.getId() == R.id.menu_diagnose_tv) {
                handler.postDelayed(diagnoseRunnable, 200);
            } else if (v.getId() == R.id.menu_invite_layout) {
                // A view whose id matches none of the branches posts nothing.
                handler.postDelayed(inviteRunnable, 200);
            }

        }
    };


    /**
     * Optional; when it is never called, clicks skip closing the drawer and still run their
     * action.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }
}
