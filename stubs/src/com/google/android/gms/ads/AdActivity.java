/* Stand-in for AdMob's ad screen (the network is not rebuilt; never started). */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
