/* Stand-in for Facebook Audience Network's ad screen (the network is not rebuilt; never started). */
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}
