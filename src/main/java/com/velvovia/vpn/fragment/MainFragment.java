/*
 * Drives the home screen, whose four entries open VIP, the server list, a speed test or the
 * promoted app, and are all blocked while the VPN is connecting. On the first resume the promo
 * list is read from config and narrowed by country and installed apps. It is then rotated: a
 * delayed switch flips the icon and text to the next promo, a wobble follows, and the wobble's end
 * schedules the next switch. The loop runs only while resumed and while the host MainActivity
 * reports the wall opened or the VPN is connected; onPause stops it and onResume restarts it.
 */
package com.velvovia.vpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.ad.image.ImageLoader;
import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.stat.config.ConfigLoader;
import co.allconnected.lib.stat.json.JsonParser;
import co.allconnected.lib.vip.activity.VipMainActivity;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.SpeedtestActivity;
import com.velvovia.vpn.data.ServerHolder;
import com.velvovia.vpn.model.FeatureModel;
import com.velvovia.vpn.model.MainItemModel;
import com.velvovia.vpn.model.MainPrompModel;
import com.velvovia.vpn.model.PrompItemModel;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import usa.vpn.unblock.proxy.usa.R;

public class MainFragment extends Fragment {
    /**
     * Index of the promo currently shown. It is advanced when the icon has flipped out of view,
     * and read by the click handler.
     */
    private int promoIndex = 0;
    private View promoLayout;
    private ImageView promoIcon;
    private TextView promoText;
    /**
     * Null until loadPromos parses its config; while null, each resume tries again and a promo
     * click uses a fixed default package.
     */
    private List<PrompItemModel> promos;
    private List<ImageView> featureIcons;

    private ObjectAnimator flipOutAnimator;
    private ObjectAnimator flipInAnimator;
    private ObjectAnimator wobbleAnimator;
    private ObjectAnimator textFlipAnimator;
    private AnimatorSet animatorSet;
    /**
     * Set by onPause so scheduleSwitch refuses to post while the fragment is not resumed; cleared
     * in onResume.
     */
    private boolean paused = false;

    private Handler handler = AppContext.getHandler();
    private Runnable switchPromoRunnable = new Runnable() {
        @Override
        public void run() {
            switchPromo();
        }
    };

    /**
     * Rotates the icon to 10 degrees, back, to -10 and back, within 200 ms. The animator is built
     * once and reused, and its end schedules the next switch, which closes the rotation loop.
     */
    private Runnable wobbleRunnable = new Runnable() {
        @Override
        public void run() {
            if (wobbleAnimator == null) {
                wobbleAnimator = ObjectAnimator.ofFloat(promoIcon, View.ROTATION, 0, 10, 0, -10, 0);
                wobbleAnimator.setDuration(200);
                wobbleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                wobbleAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        scheduleSwitch();
                    }
                });
            }
            wobbleAnimator.start();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every entry is ignored while a connection is in progress, and a toast is shown
            // instead.
            if (VpnManager.getInstance().isConnecting()) {
                ToastUtils.show(getContext(), getString(R.string.connecting_click));
                return;
            }
            Intent intent;
            switch (v.getId()) {
                case R.id.layout_main_vip:
                    startActivity(new Intent(getActivity(), VipMainActivity.class).putExtra("from", "homepage"));
                    StatTracker.logEvent(getActivity(), "stat_5_5_0_main_page", "click", "vip");
                    break;

                case R.id.layout_main_server:
                    intent = new Intent(getActivity(), NetworkActivity.class);
                    intent.putExtra("show_vip_tab", true);
                    // Request code 102 is matched in onActivityResult to refresh after the server
                    // list returns.
                    startActivityForResult(intent, 102);
                    StatTracker.logEvent(getActivity(), "stat_5_5_0_main_page", "click", "servers");
                    break;

                case R.id.layout_main_network:
                    startActivity(new Intent(getActivity(), SpeedtestActivity.class));
                    StatTracker.logEvent(getActivity(), "stat_5_5_0_main_page", "click", "speedtest");
                    break;

                case R.id.layout_main_promo:
                    String pkgName = "free.vpn.unblock.proxy.freenetvpn";
                    String download = null;
                    // With a promo list, the current promo's package and download link are used;
                    // otherwise the default package is used with a null link.
                    if (promos != null) {
                        pkgName = promos.get(promoIndex).getApp();
                        download = promos.get(promoIndex).getDownload();
                    }
                    AppUtils.openOrInstallApp(getActivity(), pkgName, download);
                    StatTracker.logEvent(getActivity(), "stat_5_5_0_main_page", "click", pkgName);
                    break;

                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_main, null);

        promoLayout = view.findViewById(R.id.layout_main_promo);
        promoIcon = (ImageView) view.findViewById(R.id.main_promo_iv);
        promoText = (TextView) view.findViewById(R.id.main_promo_tv);

        // Entries and featureIcons share one order (vip, server, network, promo), and loadFeatures
        // pairs feature i with icon i.
        List<View> entries = new ArrayList<>();
        entries.add(view.findViewById(R.id.layout_main_vip));
        entries.add(view.findViewById(R.id.layout_main_server));
        entries.add(view.findViewById(R.id.layout_main_network));
        entries.add(promoLayout);

        featureIcons = new ArrayList<>();
        featureIcons.add((ImageView) view.findViewById(R.id.main_vip_iv));
        featureIcons.add((ImageView) view.findViewById(R.id.main_server_iv));
        featureIcons.add((ImageView) view.findViewById(R.id.main_network_iv));
        featureIcons.add(promoIcon);

        for (View entry : entries) {
            entry.setOnClickListener(clickListener);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because it needs featureIcons, which onCreateView fills.
        loadFeatures();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A flip cancelled in onPause can leave the icon or text partly rotated, so both are set
        // flat again.
        resetRotation();

        // Either the first resume, or the previous load gave no model: load the list and start the
        // rotation.
        if (promos == null) {
            paused = false;
            promos = loadPromos();
            scheduleSwitch();
        } else {
            // Coming back from a pause restarts the rotation that onPause stopped.
            if (paused) {
                paused = false;
                scheduleSwitch();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        if (wobbleAnimator != null) {
            wobbleAnimator.cancel();
        }
        // Drops a pending switch; paused then keeps the wobble's end callback from posting
        // another.
        handler.removeCallbacks(switchPromoRunnable);
        paused = true;
    }

    /**
     * Returns null when the config does not parse. Otherwise it picks the list for the device
     * country, falls back to the shared list, drops installed apps and shows the first promo.
     */
    private List<PrompItemModel> loadPromos() {
        String prompJson = ConfigLoader.loadJson(ServerHolder.PROMO_FILE, true);
        MainPrompModel model = JsonParser.parse(prompJson, MainPrompModel.class);
        if (model == null) {
            return null;
        }

        String countryCode = AppUtils.getCountryCode(getContext());
        List<PrompItemModel> promos = null;

        // Case-insensitive: "jp" becomes "JP" and uses the JP list, while a country not listed,
        // such as "FR", uses getAll.
        switch (countryCode.toUpperCase(Locale.US)) {
            case "US":
                promos = model.getUS();
                break;
            case "JP":
                promos = model.getJP();
                break;
            case "AE":
                promos = model.getAE();
                break;
            case "SA":
                promos = model.getSA();
                break;
            case "DE":
                promos = model.getDE();
                break;
            case "UA":
                promos = model.getUA();
                break;
            default:
                promos = model.getAll();
                break;
        }

        // A country whose list is missing or empty falls back to the shared list.
        if (promos == null || promos.size() == 0) {
            promos = model.getAll();
        }

        // filter out the installed promos, unless all of them are installed
        List<PrompItemModel> installedApps = new ArrayList<>();
        for (PrompItemModel promo : promos) {
            if (!TextUtils.isEmpty(promo.getApp()) && AppUtils.isPackageInstalled(getContext(), promo.getApp())) {
                installedApps.add(promo);
            }
        }

        // Example: of 4 promos with 1 installed, 3 remain; with all 4 installed, or none, the list
        // is kept whole.
        if (installedApps.size() != promos.size() && installedApps.size() > 0) {
            promos.removeAll(installedApps);
        }

        // Shown at once and matches promoIndex, which is still 0 because it only advances once
        // promos is set.
        promoText.setText(promos.get(0).getName());
        ImageLoader.load(this, promos.get(0).getIcon(), promoIcon, R.drawable.ic_main_robot);
        promoLayout.setTag(promos.get(0).getDownload());

        return promos;
    }

    /**
     * Called by MainActivity when the home content shows (the wall opens), to start the rotation.
     */
    public void onWallOpened() {
        scheduleSwitch();
    }

    /**
     * Posts a switch 2500 ms ahead only when there are at least two promos, the fragment is
     * attached, MainActivity reports the wall opened or the VPN is connected, and it is not
     * paused. Removing first keeps at most one switch pending.
     */
    private void scheduleSwitch() {
        if (promos != null && promos.size() > 1 && getActivity() != null
                && (((MainActivity) getActivity()).getWallOpened() || VpnManager.getInstance().isConnected())
                && !paused) {
            handler.removeCallbacks(switchPromoRunnable);
            handler.postDelayed(switchPromoRunnable, 2500);
        }
    }

    /**
     * Animators are built on the first switch and reused. Timeline from start: the icon flips out
     * over 0–300 ms while the text flips out and back over 0–600 ms, and the icon flips in over
     * 300–600 ms. The wobble runs from 800 to 1000 ms, and the next switch fires 2500 ms later, at
     * 3500 ms.
     */
    private void switchPromo() {
        if (flipOutAnimator == null) {
            flipOutAnimator = ObjectAnimator.ofFloat(promoIcon, View.ROTATION_X, 0, 90);
            flipOutAnimator.setDuration(300);
            flipOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The swap happens while the icon is edge-on. The index wraps: with 3 promos,
                    // index 2 becomes 3, which resets to 0.
                    promoIndex = promoIndex + 1;
                    if (promoIndex >= promos.size()) {
                        promoIndex = 0;
                    }
                    promoText.setText(promos.get(promoIndex).getName());
                    ImageLoader.load(AppContext.getInstance(), promos.get(promoIndex).getIcon(),
                            promoIcon, R.drawable.ic_main_robot);
                }
            });
        }

        if (flipInAnimator == null) {
            flipInAnimator = ObjectAnimator.ofFloat(promoIcon, View.ROTATION_X, 90, 0);
            flipInAnimator.setDuration(300);
            flipInAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Waits 200 ms after the icon is flat again before wobbling it.
                    handler.postDelayed(wobbleRunnable, 200);
                }
            });
        }

        if (textFlipAnimator == null) {
            // The text is edge-on at 300 ms, the moment flipOut ends and the new name is set, so
            // the text swap is hidden too.
            textFlipAnimator = ObjectAnimator.ofFloat(promoText, View.ROTATION_X, 0, 90, 0);
            textFlipAnimator.setDuration(600);
        }

        if (animatorSet == null) {
            animatorSet = new AnimatorSet();
            // flipIn starts after flipOut, and textFlip starts together with flipOut.
            animatorSet.play(flipInAnimator).after(flipOutAnimator);
            animatorSet.playTogether(flipOutAnimator, textFlipAnimator);
        }

        animatorSet.start();
    }

    private void loadFeatures() {
        // The config must provide at least four features; each icon shows a placeholder drawable
        // until its image loads.
        String featureJson = ConfigLoader.loadJson("main_features.json", true);
        FeatureModel model = JsonParser.parse(featureJson, FeatureModel.class);
        if (model != null) {
            List<MainItemModel> items = model.getFeatures();
            for (int i = 0; i < 4; i++) {
                ImageLoader.load(this, items.get(i).getIcon(), featureIcons.get(i), R.drawable.ic_main_vip);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the server list, started with 102, asks MainActivity to
        // refresh.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK && getActivity() != null) {
            ((MainActivity) getActivity()).scheduleRefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resetRotation() {
        promoIcon.setRotationX(0);
        promoText.setRotationX(0);
    }
}
