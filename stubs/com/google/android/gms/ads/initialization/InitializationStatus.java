package com.google.android.gms.ads.initialization;

import java.util.Map;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever filled. */
public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
