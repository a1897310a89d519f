/*
 * Tab view that wraps one centered CheckedTextView and forwards its Checkable state to it, so the
 * title color follows the checked state through a color state list; country tabs also get a
 * leading icon chosen by LibConfig.isEnabled().
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import co.allconnected.lib.utils.LibConfig;

import com.velvovia.vpn.helper.AppUtils;

import usa.vpn.unblock.proxy.usa.R;

public class CheckableTabLayout extends LinearLayout implements Checkable {
    private boolean checked = false;
    private CheckedTextView checkedTextView;

    /**
     * Built only in code: attrs is passed as null, so no XML attributes are read.
     */
    public CheckableTabLayout(Context context, CharSequence text, boolean isCountry) {
        super(context, null);
        initView(text, isCountry);
    }

    private void initView(CharSequence text, boolean isCountry) {
        checkedTextView = new CheckedTextView(getContext());
        checkedTextView.setText(text);
        checkedTextView.setTextSize(16);
        checkedTextView.setTextColor(getResources().getColorStateList(R.color.tab_title_text_color));
        if (isCountry) {
            int iconRes = LibConfig.isEnabled() ? R.drawable.ic_fastserver_l : R.drawable.ic_fastserver_n;
            checkedTextView.setCompoundDrawablePadding(AppUtils.dpToPx(16));
            checkedTextView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        setGravity(Gravity.CENTER);
        addView(checkedTextView);
    }

    @Override
    public void setChecked(boolean b) {
        // checked is kept here as well as in the text view; isChecked and toggle read this field,
        // so setChecked is the one place where both are updated together.
        checked = b;
        checkedTextView.setChecked(b);
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
