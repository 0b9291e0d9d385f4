package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK, which is not served here: no ad is ever filled. */
public class AdError {
    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
