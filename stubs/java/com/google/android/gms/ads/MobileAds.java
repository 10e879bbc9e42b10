// Stand-in for the Google Mobile Ads SDK entry point: the ad service is not rebuilt.
// initialize does nothing, so the app's code runs without ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
