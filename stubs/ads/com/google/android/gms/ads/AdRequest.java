// Stand-in for Google Mobile Ads, which is not served: only what MainActivity calls; it shows no ads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
