/* Stand-in for the Facebook Audience Network SDK, which no registry here serves. There is no ad server: a load reports no fill. */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
