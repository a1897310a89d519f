package com.velvovia.vpn.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bolts.AppLinks;

public class LinkUtils {

    public static class InboundLink {

        /**
         * The app-link target carried by an inbound intent, or null when the intent holds none.
         */
        public static Uri getTargetUrl(Context context, Intent intent) {
            return intent == null ? null : AppLinks.getTargetUrlFromInboundIntent(context, intent);
        }
    }
}
