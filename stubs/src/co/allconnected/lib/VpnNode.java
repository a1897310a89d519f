/* Stand-in for the maker's VPN library: one server of the node list (read from the server-list
   JSON by Gson), with the score and signal the server check gives it. */
package co.allconnected.lib;

import android.text.TextUtils;

public class VpnNode {
    private String name;
    private String area;
    private String country;
    private String host;
    private int port;
    private int type;
    private boolean vip;
    // A node the server check has not scored (such as the list's "fastest" row) counts as usable.
    private int score = 1;
    private int signal;

    public String getName() {
        return name;
    }

    public String getArea() {
        return area;
    }

    public String getCountry() {
        return country;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    // same endpoint
    public boolean isSameServer(VpnNode other) {
        return other != null && TextUtils.equals(host, other.host) && port == other.port;
    }
}
