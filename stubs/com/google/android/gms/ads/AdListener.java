/* Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad server: a load reports no fill. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
