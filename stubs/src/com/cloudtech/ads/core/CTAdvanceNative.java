/* Stand-in for CloudTech's native ad view (the network is not served; never created). */
package com.cloudtech.ads.core;

import android.content.Context;
import android.widget.FrameLayout;

public class CTAdvanceNative extends FrameLayout {

    public CTAdvanceNative(Context context) {
        super(context);
    }
}
