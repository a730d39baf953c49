// Stand-in for Google Mobile Ads, which is not served: only what MainActivity calls; it shows no ads.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/** Loads at once as a blank interstitial whose show() displays nothing. */
public class InterstitialAd {

    /**
     * Never fails; the real SDK may call onAdFailedToLoad instead.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }

    public void show(Activity activity) {
    }
}
