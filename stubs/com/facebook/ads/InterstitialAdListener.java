/* Stand-in for the Facebook Audience Network SDK, which no registry here serves. There is no ad server: a load reports no fill. */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
