// Stand-in for the ad service's MobileAds: the ad service isn't rebuilt, so there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * initialize does nothing here, whereas the real one starts the Mobile Ads SDK.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
