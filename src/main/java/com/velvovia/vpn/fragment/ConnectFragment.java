/*
 * Drives the main connect screen: one tap either starts a VPN connection through the VpnManager
 * singleton, cancels a connection in progress, or opens the disconnect screen. Status changes pass
 * through updateStatus, which resets the tick image, shimmer and shake state and then sets them up
 * for connected, connecting, scanning or any other status. Connection events arrive through
 * vpnCallback, which is registered only between onResume and onPause and keeps counters in
 * SettingsStore up to date. A 20-second progress sector counts as a failed attempt if it fills
 * with no connection. Delayed runnables posted on the shared handler re-check fragment state when
 * they run.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.allconnected.lib.VpnCallback;
import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.helper.ActivityHelper;
import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.stat.util.ErrorReporter;
import co.allconnected.lib.vip.control.VipManager;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConnectedActivity;
import com.velvovia.vpn.app.DisconnectActivity;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.PrivacyPolicyActivity;
import com.velvovia.vpn.data.ServerHolder;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.dialog.RetryDialog;
import com.velvovia.vpn.util.AnimUtils;
import com.velvovia.vpn.helper.SettingsStore;
import com.velvovia.vpn.util.ApproveToast;
import com.velvovia.vpn.helper.ToastUtils;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.view.SectorProgressView;
import com.velvovia.vpn.view.ShakeLayout;
import com.velvovia.vpn.view.TickImageView;

import java.util.Locale;

import usa.vpn.unblock.proxy.usa.R;

/**
 * The boolean flags below are shared between the click handling, vpnCallback and the animation
 * listeners, and all of them run on the main thread.
 */
public class ConnectFragment extends Fragment {
    private View rootView;
    private Context context;
    private Handler handler;
    private ShakeLayout shakeLayout;
    private ShimmerFrameLayout shimmerLayout;
    private TickImageView tickImage;
    private ImageView crownView;
    private TextView statusText;
    private TextView errorText;
    private SectorProgressView progressView;
    private ApproveToast approveToast;
    private AlertDialog dialog;
    private ProgressListener progressListener;

    /**
     * Inflated on demand by showPrivacyPolicy and hidden again by connect once the user starts a
     * connection.
     */
    private ViewStub policyStub;

    /**
     * Set true when the user disconnects or cancels, and false when a new attempt starts;
     * onDisconnected reads it to skip the retry dialog and to choose which event to log.
     */
    private boolean userCancelled;
    private boolean policyShown = false;
    private boolean showTickAnimation = false;
    /**
     * Once true, onDisconnected returns at once, so repeated disconnect callbacks do nothing until
     * onConnected or the progress timeout clears it.
     */
    private boolean connectAborted = false;
    /**
     * Stays false for the first 5 seconds after onConnecting, so a tap during that time shows a
     * toast and does not cancel the attempt.
     */
    private boolean cancelAllowed = false;
    private long connectTime;

    private ObjectAnimator progressAnimator;
    private AnimationSet connectingAnimation;

    private VpnManager vpnManager = VpnManager.getInstance();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        handler = new Handler();
        // A null parent means the layout's root layout params are not applied from any container.
        View view = inflater.inflate(R.layout.fragment_connect, null);
        rootView = view;

        shakeLayout = (ShakeLayout) view.findViewById(R.id.connect_shake_layout);
        shakeLayout.setOnClickListener(clickListener);
        // Auto shake only runs while updateStatus has enabled it, which happens for idle statuses
        // such as touch to connect.
        shakeLayout.setAutoShakeTime(5);
        shimmerLayout = (ShimmerFrameLayout) view.findViewById(R.id.connect_shimmer_layout);
        shimmerLayout.setRepeatDelay(1000);
        shimmerLayout.setDuration(1000);
        tickImage = (TickImageView) view.findViewById(R.id.connect_tick_iv);
        crownView = (ImageView) view.findViewById(R.id.connect_vip_crown_iv);
        statusText = (TextView) view.findViewById(R.id.connect_status_tv);
        errorText = (TextView) view.findViewById(R.id.connect_error_tv);
        policyStub = (ViewStub) view.findViewById(R.id.connect_stub_policy);

        // The connecting icon shrinks to nothing around its centre while it moves 60 dp right and
        // 60 dp up and fades out over 600 ms, and it is hidden when the animation ends.
        int distance = AppUtils.dpToPx(60);
        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, distance, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -distance);
        connectingAnimation = new AnimationSet(true);
        connectingAnimation.setDuration(600);
        connectingAnimation.addAnimation(scale);
        connectingAnimation.addAnimation(translate);
        connectingAnimation.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        connectingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tickImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        progressView = (SectorProgressView) view.findViewById(R.id.connect_progress_view);
        progressView.setPercent(0f);
        progressView.setStartAngle(0);
        progressView.setFgColor(getResources().getColor(R.color.connecting_progress_fg));
        progressView.setBgColor(getResources().getColor(R.color.connecting_progress_bg));
        progressView.setVisibility(View.GONE);
        // Animates the sector from 0 to 100 percent over 20 seconds, and this fixed length is the
        // timeout for one connection attempt; updateStatus starts it for connecting and cancels it
        // for every other status.
        progressAnimator = ObjectAnimator.ofFloat(progressView, "percent", 0, 100).setDuration(20_000);
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                progressView.setVisibility(View.VISIBLE);
                if (progressListener != null) {
                    progressListener.onProgressStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                progressView.setVisibility(View.GONE);
                // Android calls onAnimationEnd after a cancel as well, so the percent check tells
                // a full 20-second run apart from a cancel made by updateStatus. Only a full run
                // that ended with no connection adds one to the fail count, disconnects, and calls
                // onDisconnected by hand with connectAborted cleared, so the retry dialog can
                // appear.
                if (progressView.getPercent() >= 99 && !VpnManager.getInstance().isConnected()) {
                    int failCount = SettingsStore.getInstance().getConnectFailTimes();
                    SettingsStore.getInstance().setConnectFailTimes(failCount + 1);
                    connectAborted = false;
                    VpnManager.getInstance().disconnect();
                    if (vpnCallback != null) {
                        vpnCallback.onDisconnected(null);
                    }
                }
                if (progressListener != null) {
                    progressListener.onProgressEnd();
                }
                // Runs on every end, including after a cancel, and replaces the current server
                // with whatever AppUtils.getVpnNode returns for it.
                ServerHolder.currentServer = AppUtils.getVpnNode(ServerHolder.currentServer);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                progressView.setVisibility(View.GONE);
                if (progressListener != null) {
                    progressListener.onProgressCancel();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // If the policy line is shown at creation, onServersReady will not auto-connect until
        // connect hides it again.
        if (VipManager.getInstance().shouldShowPolicy()) {
            showPrivacyPolicy();
        }
        return view;
    }

    /**
     * Underlines the text from the word "Privacy" to the end, makes the last 14 characters a link
     * that opens the policy screen, and tints the whole line. LinkMovementMethod is what lets the
     * ClickableSpan receive taps.
     */
    public void showPrivacyPolicy() {
        policyStub.setVisibility(View.VISIBLE);
        String policyLine = getString(R.string.privacy_policy_line);
        SpannableString ss = new SpannableString(policyLine);
        int i = policyLine.indexOf("Privacy");
        ss.setSpan(new UnderlineSpan(), i, policyLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new PrivacyPolicySpan(), policyLine.length() - 14, policyLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, co.allconnected.lib.vip.R.color.white_80)), 0, policyLine.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv = (TextView) rootView.findViewById(R.id.policy_tv);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(ss);
        policyShown = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the flag so the policy line is offered only until this fragment is first
        // destroyed.
        if (VipManager.getInstance().shouldShowPolicy()) {
            VipManager.getInstance().setShowPolicy(false);
        }
        // Drops pending runnables (the 5-second cancel unlock, the 10-second scan fallback and the
        // 200 ms connected update) so none of them run after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addCallback in onResume, so VPN events reach this fragment only while it is
        // resumed; events that happen while it is paused are picked up by the status check in
        // onResume.
        VpnManager.getInstance().removeCallback(vpnCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnManager.getInstance().addCallback(vpnCallback);
        dismissApproveToast();
        updateVipIcon();
        errorText.setVisibility(View.GONE);
        // The status is chosen in priority order. For example, if the VPN is not connected,
        // servers are not ready and the network is up, the screen shows scanning, which also
        // starts the 10-second fallback in updateStatus.
        if (VpnManager.getInstance().isConnected()) {
            updateStatus(R.string.check_status_connected);
        } else if (VpnManager.getInstance().isReady()) {
            updateStatus(VpnManager.getInstance().isConnecting() ? R.string.check_status_connecting : R.string.check_status_touch_to_connect);
        } else if (AppUtils.isNetworkConnected(context)) {
            updateStatus(R.string.check_status_scaning);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.base_slide_bottom_in));
            updateStatus(R.string.check_status_retry);
        }
        showTickAnimation = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10019 is the request code that startVpnAuth uses for the system VPN permission screen.
        // After approval, the connection is retried only if MainActivity is not busy.
        if (requestCode == 10019) {
            if (resultCode == Activity.RESULT_OK) {
                vpnManager.logEvent("vpn_4_vpn_auth_succ");
                if (isMainActivityIdle()) {
                    connectWithCurrentNode();
                }
            } else {
                // The reauthorize dialog is offered on a plain cancel only while SettingsStore
                // says it has not yet been shown.
                if (resultCode == Activity.RESULT_CANCELED && !SettingsStore.getInstance().isReauthorizeShown()) {
                    showReauthorizeDialog();
                }
                updateStatus(R.string.check_status_retry);
                vpnManager.logEvent("vpn_4_vpn_auth_cancel");
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                ((MainActivity) context).refreshServers();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Marking the user as cancelling before opening the disconnect screen makes the later
            // onDisconnected log a user disconnect and skip the retry dialog.
            if (VpnManager.getInstance().isConnected()) {
                userCancelled = true;
                startActivity(new Intent(context, DisconnectActivity.class));
            } else if (AppUtils.isTorrentClientRunning()) {
                Toast.makeText(context, R.string.error_p2p_running, Toast.LENGTH_LONG).show();
            } else {
                onConnectClick();
            }
        }
    };

    /**
     * Registered with VpnManager in onResume and removed in onPause, so every callback below runs
     * only while the fragment is resumed.
     */
    private VpnCallback vpnCallback = new VpnCallback() {
        // Reset on each onConnecting and increased on each onConnectFailed.
        private int failCount = 0;

        @Override
        public void onServersReady() {
            // Auto-connects only when the screen still shows scanning, which means the user asked
            // to connect before any servers were known, MainActivity is idle, and the policy line
            // is not on screen.
            if (statusText.getText().equals(getString(R.string.check_status_scaning))
                    && isMainActivityIdle()
                    && !policyShown) {
                connectWithCurrentNode();
            }
        }

        @Override
        public void onAuthRequired(Intent intent) {
            // VpnManager asks for the system VPN permission here, and the answer comes back
            // through onActivityResult with code 10019.
            startVpnAuth(intent);
            updateStatus(R.string.check_status_touch_to_connect);
            vpnManager.logEvent("vpn_4_vpn_auth_show");
        }

        @Override
        public void onConnecting(VpnNode node) {
            // Each new attempt resets the per-attempt state. The connect time of 0 lets
            // onDisconnected know whether this attempt ever reached connected.
            connectTime = System.currentTimeMillis();
            failCount = 0;
            if (node != null) {
                ServerHolder.currentServer = node;
                invalidateMenu();
            }
            AppContext.getInstance().setConnectTime(0);
            if (!statusText.getText().equals(getString(R.string.check_status_connecting))) {
                updateStatus(R.string.check_status_connecting);
            }
            cancelAllowed = false;
            // Opens the cancel window 5 seconds after connecting begins, and onConnectClick checks
            // this flag.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelAllowed = true;
                }
            }, 5 * 1000L);

            ((MainActivity) getActivity()).setConnecting(true);
        }

        @Override
        public void onConnected(VpnNode node) {
            if (node != null) {
                ServerHolder.currentServer = node;
                invalidateMenu();
            }

            SettingsStore settings = SettingsStore.getInstance();

            // The daily connect count is reset only on the first connection of a new day, as
            // judged by AppUtils.isSameDay on the stored date.
            boolean sameDay = AppUtils.isSameDay(settings.getLastConnectDate());
            if (!sameDay) {
                settings.setLastConnectDate(System.currentTimeMillis());
                settings.setDailyConnectCount(0);
            }
            // A successful connection clears every retry, error, timeout and fail counter and adds
            // one to the success count, so the retry dialog will not appear on the next
            // disconnect.
            settings.setRetryCount(0);
            settings.setErrorCount(0);
            settings.setTimeoutCount(0);

            int successTimes = settings.getConnectSuccessTimes();
            settings.setConnectSuccessTimes(successTimes + 1);
            settings.setConnectFailTimes(0);

            // Closes every other open activity except MainActivity before ConnectedActivity is
            // opened.
            ActivityHelper.closeOthers(MainActivity.class);
            // A nonzero connect time marks this session as having connected, and onDisconnected
            // relies on it.
            AppContext.getInstance().setConnectTime(System.currentTimeMillis());

            goToConnected();
            connectAborted = false;
        }

        @Override
        public void onTrafficUpdate(long rxSpeed, long txSpeed) {
            updateVipIcon();
        }

        @Override
        public void onDisconnected(VpnNode node) {
            // Ignores repeat disconnect events after the first one has been handled, until
            // onConnected or the progress timeout clears the flag.
            if (connectAborted) {
                return;
            }

            updateStatus(R.string.check_status_touch_to_connect);

            // A stored fail count greater than zero, which is raised only by the 20-second
            // timeout, leads to the retry dialog, unless the user cancelled or the fragment is no
            // longer attached.
            if (SettingsStore.getInstance().getConnectFailTimes() > 0) {
                if (!userCancelled) {
                    if (isAdded()) {
                        RetryDialog.show(context, timeoutCallback);
                    }
                }
            }

            // A connect time of 0 or less means the attempt never connected, so the event is
            // logged as a cancel or a failure. A positive time with a user cancel is logged as a
            // disconnect.
            if (AppContext.getInstance().getConnectTime() <= 0) {
                if (userCancelled) {
                    vpnManager.logEvent("vpn_4_connect_cancel");
                } else {
                    vpnManager.logEvent("vpn_4_connect_fail");
                    vpnManager.logEvent("vpn_4_connect_start");
                }
            } else {
                if (userCancelled) {
                    vpnManager.logEvent("vpn_5_disconnect");
                }
            }

            invalidateMenu();
            connectAborted = true;
        }

        // Accepts any non-null node as the current server and turns down null.
        @Override
        public boolean onNodeSelected(VpnNode node) {
            if (node != null) {
                ServerHolder.currentServer = node;
                return true;
            }
            return false;
        }

        @Override
        public void onError(final int originError, String callbackError) {
            updateStatus(R.string.check_status_retry);
        }

        @Override
        public boolean onConnectFailed(final int originError, String callbackError) {
            // Returning true reports the failure as handled, and the fragment only counts it.
            ++failCount;
            return true;
        }
    };

    /**
     * Actions of the retry dialog. Retry ignores the attempt number and reconnects to the current
     * server, and change opens the server list with a timeout flag, whose result comes back as
     * request code 102.
     */
    private RetryDialog.Listener timeoutCallback = new RetryDialog.Listener() {
        @Override
        public void retry(int times) {
            connect(ServerHolder.currentServer);
        }

        @Override
        public void change() {
            if (isAdded()) {
                Intent intent = new Intent(context, NetworkActivity.class);
                intent.putExtra("timeout", true);
                startActivityForResult(intent, 102);
            }
        }

        @Override
        public void feedback() {
            AppUtils.openFeedback(context);
            StatTracker.logEventValue(context, "stat_1_0_0_user_feedback", "connect_timeout");
        }

        @Override
        public void diagnose() {
            if (isAdded()) {
                startActivity(new Intent(context, VpnDiagnoseActivity.class));
            }
        }
    };

    public void connectWithCurrentNode() {
        connect(ServerHolder.currentServer);
    }

    /**
     * Does nothing while connected. For the zh language with the CN country, the notice dialog is
     * shown instead of connecting.
     */
    private void connect(VpnNode server) {
        if (vpnManager.isConnected()) {
            return;
        }

        if (isChinaLocale()) {
            showAvoidDialog();
        } else {
            if (policyShown) {
                policyStub.setVisibility(View.GONE);
                policyShown = false;
            }
            // Clears the user-cancel mark and logs any earlier failures before the new attempt.
            userCancelled = false;
            reportFailTimes();
            if (!AppUtils.isNetworkConnected(context)) {
                errorText.setVisibility(View.VISIBLE);
                errorText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.base_slide_bottom_in));
                updateStatus(R.string.check_status_retry);
            } else {
                errorText.setVisibility(View.GONE);

                // The connect call is made first. The status then shows connecting if server data
                // already exists, or scanning otherwise, and in the scanning case onServersReady
                // later re-triggers the connect.
                vpnManager.connect(server);
                if (VpnData.hasServers()) {
                    updateStatus(R.string.check_status_connecting);
                } else {
                    updateStatus(R.string.check_status_scaning);
                }
            }
        }
    }

    private void dismissApproveToast() {
        if (approveToast != null) {
            approveToast.dismiss();
            approveToast = null;
        }
    }

    /**
     * Logs the stored fail count only when it is positive, so an attempt made after one or more
     * timeouts is reported along with how many there were.
     */
    public void reportFailTimes() {
        int count = SettingsStore.getInstance().getConnectFailTimes();
        if (count > 0) {
            VpnManager.getInstance().logEventWithParam("vpn_4_connect_fail_retry", "clickFailTimes", String.valueOf(count));
        }
    }

    /**
     * True only when both the default language and the country are present and match zh and cn in
     * lower case, and AppUtils also reports the code CN or the literal "??".
     */
    private boolean isChinaLocale() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
            if ("zh".equals(language.toLowerCase()) && "cn".equals(country.toLowerCase())) {
                String countryCode = AppUtils.getCountryCode(getContext());
                return countryCode.equals("CN") || countryCode.equals("??");
            }
        }
        return false;
    }

    /**
     * The dialog is built once, kept in the field, and reused, and show is skipped while it is
     * already on screen, so repeated taps do not stack copies.
     */
    public void showAvoidDialog() {
        if (dialog == null) {
            DialogInterface.OnClickListener dlgLis = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.text_dlg_note);
            builder.setMessage(R.string.text_dlg_avoid_msg);
            builder.setPositiveButton(R.string.text_dlg_avoid_positive, dlgLis);

            dialog = builder.create();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Builds the approval hint only below Lollipop and only while the fragment is visible, and any
     * earlier hint is dismissed before a new one replaces it.
     */
    private void showApproveToast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || !isVisible()) {
            return;
        }
        dismissApproveToast();

        approveToast = new ApproveToast(getActivity());
        approveToast.setDuration(60 * 1000L);
        approveToast.setView(getActivity().getLayoutInflater().inflate(R.layout.layout_toast_approve, null));
        approveToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        approveToast.setAnimationStyle(android.R.style.Animation_Toast);
    }

    /**
     * A null intent is ignored, which matches VpnService.prepare returning null once permission
     * has already been granted. If the permission screen cannot be started, the error is reported
     * and a toast explains that authorization is needed.
     */
    private void startVpnAuth(Intent intent) {
        if (intent != null) {
            try {
                startActivityForResult(intent, 10019);
                showApproveToast();
            } catch (Exception e) {
                ErrorReporter.report(e);
                Toast.makeText(context, R.string.reauthorize_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The positive button asks the system for the VPN permission again. Setting the shown flag
     * afterwards makes onActivityResult skip this dialog on later cancels while the flag stays
     * true.
     */
    private void showReauthorizeDialog() {
        DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startVpnAuth(VpnService.prepare(context));
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_tip);
        builder.setMessage(R.string.reauthorize_message);
        builder.setPositiveButton(R.string.dialog_reauthority_msg, lis);
        builder.setNegativeButton(R.string.dialog_feedback_no, null);
        // The extra layout is added only on versions before Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setView(LayoutInflater.from(context).inflate(R.layout.layout_reauthority_dialog, null));
        }
        builder.show();

        SettingsStore.getInstance().setReauthorizeShown(true);
    }

    /**
     * Called whenever the current server or the connection state changes, so the activity rebuilds
     * its options menu. It does nothing when the fragment is detached.
     */
    private void invalidateMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public void updateVipIcon() {
        boolean show = VpnData.isVip();
        crownView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Any running scan animator stored in the tick image's tag is cancelled, and the shimmer, the
     * view animation and the tick progress are reset before the new status is applied, so no
     * animation from the previous status carries over.
     */
    private void updateStatus(final int statusId) {
        if (tickImage.getTag() instanceof ValueAnimator) {
            ((ValueAnimator) tickImage.getTag()).cancel();
            tickImage.setTag(null);
        }
        shimmerLayout.stopShimmerAnimation();
        tickImage.clearAnimation();
        tickImage.setVisibility(View.VISIBLE);
        tickImage.setTickProgress(-1);
        statusText.setText(statusId);
        switch (statusId) {
            case R.string.check_status_connected:
                tickImage.setImageDrawable(null);
                shakeLayout.setShakeEnabled(false);
                shakeLayout.setClickable(true);
                progressAnimator.cancel();
                // The tick is drawn over 1200 ms only when the flag is set, and the flag is then
                // cleared. Otherwise the full tick is drawn at once.
                if (showTickAnimation) {
                    tickImage.animateTick(1200L);
                    showTickAnimation = false;
                } else {
                    tickImage.setTickProgress(100);
                }
                break;
            case R.string.check_status_connecting:
                tickImage.setImageResource(R.drawable.ic_status_connect);
                tickImage.startAnimation(connectingAnimation);
                shakeLayout.setShakeEnabled(false);
                shakeLayout.setClickable(true);
                // Starting the progress animator begins the 20-second timeout for this attempt.
                progressAnimator.start();
                shimmerLayout.startShimmerAnimation();
                break;
            case R.string.check_status_scaning:
                tickImage.setImageResource(R.drawable.ic_status_scanning);
                // The scan animator is kept in the tag so the next updateStatus call can cancel
                // it.
                tickImage.setTag(AnimUtils.scan(tickImage, AppUtils.dpToPx(12), true));
                shakeLayout.setShakeEnabled(false);
                shakeLayout.setClickable(false);
                // Fall back to "touch to connect" if scanning is still shown after 10 seconds
                handler.postDelayed(new Runnable() {
                    // Compares the displayed text rather than a flag, so any status change within
                    // the 10 seconds stops the fallback.
                    @Override
                    public void run() {
                        if (isAdded()) {
                            String scanning = AppContext.getInstance().getString(statusId);
                            String statusText = ConnectFragment.this.statusText.getText().toString();
                            if (scanning.equals(statusText)) {
                                updateStatus(R.string.check_status_touch_to_connect);
                            }
                        }
                    }
                }, 10_000L);
                break;
            default:
                // Every other status, such as touch to connect or retry, shows the idle icon,
                // turns shaking back on, and stops the progress timeout.
                tickImage.setImageResource(R.drawable.ic_status_connect);
                shakeLayout.setShakeEnabled(true);
                shakeLayout.setClickable(true);
                progressAnimator.cancel();
                break;
        }
    }

    /**
     * Opens the connected screen first and then switches this screen to connected 200 ms later.
     */
    private void goToConnected() {
        startActivity(new Intent(getActivity(), ConnectedActivity.class));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateStatus(R.string.check_status_connected);
                showTickAnimation = true;
            }
        }, 200);
    }

    /**
     * While connecting, a tap cancels the attempt only after the 5-second window has opened.
     * Otherwise the selected server is cleared and the current server is connected.
     */
    private void onConnectClick() {
        userCancelled = false;
        if (VpnManager.getInstance().isConnecting()) {
            if (cancelAllowed) {
                VpnManager.getInstance().disconnect();
                updateStatus(R.string.check_status_touch_to_connect);
                userCancelled = true;
            } else {
                ToastUtils.show(getContext(), R.string.connecting_click);
            }
        } else {
            ServerHolder.selectedServer = null;
            connectWithCurrentNode();
        }
    }

    /**
     * Lets other code know whether the policy line is still on screen. While it is, onServersReady
     * does not auto-connect.
     */
    public boolean isPolicyShown() {
        return policyShown;
    }

    /**
     * True when the activity is not a MainActivity, including when it is null, or when the
     * MainActivity reports that it is not busy.
     */
    private boolean isMainActivityIdle() {
        FragmentActivity activity = getActivity();
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        return mainActivity == null || !mainActivity.isBusy();
    }

    /**
     * Attached to the end of the policy line by showPrivacyPolicy.
     */
    private class PrivacyPolicySpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
        }
    }

    /**
     * Receives the start, cancel and end events of the 20-second progress animation. The field is
     * checked for null before each call, so having no listener is allowed.
     */
    public interface ProgressListener {
        void onProgressStart();

        void onProgressCancel();

        void onProgressEnd();
    }
}
