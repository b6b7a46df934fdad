/* Stand-in for the Facebook Audience Network SDK, which no registry here serves. There is no ad server: a load reports no fill. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd() {
        AdError.reportNoFill(this, adListener);
    }
}
