/* Stand-in for the maker's rating library: what the rating card asks of its host. */
package co.allconnected.lib.rate;

public interface RateListener {
    void onFeedback();

    void onClose();
}
