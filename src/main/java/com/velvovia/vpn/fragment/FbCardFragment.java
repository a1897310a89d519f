/*
 * Shows a card whose root view forwards every click to an optional listener set through
 * setListener.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import usa.vpn.unblock.proxy.usa.R;

public class FbCardFragment extends Fragment {
    /**
     * Callback for taps on the card; the host registers it with setListener.
     */
    public interface OnCardClickListener {
        void onCardClick();
    }

    private OnCardClickListener listener;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before a listener is set, or after it is set to null, are ignored.
            if (listener != null) {
                listener.onCardClick();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fb_card, null);
        view.setOnClickListener(clickListener);
        return view;
    }

    public void setListener(OnCardClickListener listener) {
        this.listener = listener;
    }
}
