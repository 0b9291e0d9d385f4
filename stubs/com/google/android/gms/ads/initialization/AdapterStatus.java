package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever filled. */
public interface AdapterStatus {
    enum State { NOT_READY, READY }

    State getInitializationState();
}
