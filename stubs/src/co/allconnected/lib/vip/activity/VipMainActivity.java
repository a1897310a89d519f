/* Stand-in for the maker's VIP library: the VIP page, built in code. Subscribe goes to the
   billing stand-in, which answers unpaid. */
package co.allconnected.lib.vip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.vip.billing.BillingAgent;

public class VipMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatTracker.logEvent(this, "vip_page_show", "from", getIntent().getStringExtra("from"));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText("VIP: faster servers, no ads");
        page.addView(title);
        Button subscribe = new Button(this);
        subscribe.setText("Subscribe");
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingAgent.getInstance(VipMainActivity.this).purchase("vpn_sub_1month", "subs");
            }
        });
        page.addView(subscribe);
        setContentView(page);
    }
}
