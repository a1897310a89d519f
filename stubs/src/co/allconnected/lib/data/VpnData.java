/* Stand-in for the maker's VPN library: the one holder of the user, VIP state and server list.
   Sign-in is not rebuilt: an anonymous user is made once and kept in "vpn.prefs" (user_id,
   virtual_id, user_token). VIP only through the billing stand-in, which answers unpaid. */
package co.allconnected.lib.data;

import android.content.Context;
import android.content.SharedPreferences;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.VpnNode;
import co.allconnected.lib.stat.config.RemoteConfig;
import co.allconnected.lib.vip.billing.BillingAgent;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

public class VpnData {
    // the measured server list, null until the first load
    public static volatile List<VpnNode> cache;
    public static volatile User user;

    public static class User {
        public long userId;
        public long virtualId;
        public String token;
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(VpnManager.PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains("user_id")) {
            SecureRandom random = new SecureRandom();
            prefs.edit().putLong("user_id", 1 + random.nextInt(Integer.MAX_VALUE))
                    .putLong("virtual_id", 1 + random.nextInt(Integer.MAX_VALUE))
                    .putString("user_token", UUID.randomUUID().toString()).apply();
        }
        User u = new User();
        u.userId = prefs.getLong("user_id", 0);
        u.virtualId = prefs.getLong("virtual_id", 0);
        u.token = prefs.getString("user_token", null);
        user = u;
    }

    public static boolean isVip() {
        return BillingAgent.isPaid();
    }

    // the VIP offer (remote config "vip_config", field "enabled", on when absent)
    public static boolean isVipEnabled() {
        JSONObject config = RemoteConfig.getConfig("vip_config");
        return config == null || config.optBoolean("enabled", true);
    }

    public static boolean hasServers() {
        return cache != null;
    }

    public static int getUserLevel() {
        return isVip() ? 1 : 0;
    }
}
