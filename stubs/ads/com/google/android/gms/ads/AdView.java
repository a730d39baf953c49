// Stand-in for Google Mobile Ads, which is not served: only what MainActivity calls; it shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The banner: a blank view. */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here, while the real AdView starts loading a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
