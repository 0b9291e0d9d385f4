package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever filled. */
public class MobileAds {
    /** Completes at once with no adapters. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The real SDK calls back later, with adapter states.
        listener.onInitializationComplete(Collections::emptyMap);
    }
}
