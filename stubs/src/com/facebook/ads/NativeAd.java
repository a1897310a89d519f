/* Stand-in for Facebook Audience Network's NativeAd (the network is not rebuilt; never served). */
package com.facebook.ads;

public class NativeAd {
}
