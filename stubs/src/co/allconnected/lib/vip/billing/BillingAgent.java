/* Stand-in for the maker's billing library: there is no billing service here, so every purchase
   answers unpaid (a toast, false) and VIP stays off. Paid means a purchase that a billing service
   confirmed, which none does here. */
package co.allconnected.lib.vip.billing;

import android.content.Context;
import android.widget.Toast;

import co.allconnected.lib.stat.StatTracker;

public class BillingAgent {
    private static BillingAgent instance;
    private static String paidSku;
    private final Context context;

    private BillingAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BillingAgent getInstance(Context context) {
        if (instance == null) {
            instance = new BillingAgent(context);
        }
        return instance;
    }

    public boolean purchase(String sku, String type) {
        StatTracker.logEvent(context, "vip_purchase", sku, "unpaid");
        Toast.makeText(context, "Purchase is not available", Toast.LENGTH_LONG).show();
        return false;
    }

    public static boolean isPaid() {
        return paidSku != null;
    }
}
