/*
 * Paces full-screen interstitial ads by counting requests. init sets a shared static counter, each
 * requestAd call raises it, and certain counter values load, show or drop the ad. Loading is
 * asynchronous, so the ad field stays null until the load callback stores it, and the show step
 * only works if that has happened by the next request. The content callback attached on load sets
 * the counter to zero once the ad closes or fails to show, which starts a fresh cycle. init must
 * run before requestAd so the ad unit id is set.
 */
package com.obledor.customkeykeyboard;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obledor.customkeykeyboard.manager.ContextHolder;

public class AdInterstitial {

    private static final String TAG = "AdInterstitial";
    /**
     * After init, the first request lifts the counter to 3, the second to 4, which loads an ad,
     * and the third to 5, which shows it.
     */
    private static final int INIT_AD_REQUEST_COUNT = 2;

    private static final int AD_REQUEST_TO_LOAD = 4;
    private static final int AD_REQUEST_TO_SHOW = 5;
    private static final int AD_REQUEST_TO_DESTROY = 6;

    private static String mAdId;
    private static InterstitialAd mInterstitialAd;
    private static int mAdRequestCounter;

    public static void init() {
        mAdId = ContextHolder.get().getResources().getString(R.string.settings_interstitial_ad_unit_id);
        mAdRequestCounter = INIT_AD_REQUEST_COUNT;
    }

    public static void requestAd(Activity context) {
        ++mAdRequestCounter;
        Log.d(TAG, "mAdRequestCounter: " + mAdRequestCounter + " -----------------------------------------");
        // Counting from zero after a dismissed ad, requests bring the counter to 1, 2, 3 and then
        // 4, so the fourth request loads and the fifth shows.
        if (mAdRequestCounter == AD_REQUEST_TO_LOAD) {
            // Load an ad
            load(context);
        } else if (mAdRequestCounter == AD_REQUEST_TO_SHOW) {
            // Show the ad
            if (!show(context)) {
                // Failed to show an ad
                mInterstitialAd = null;
                // Going back to the post-init value means the next request only reaches 3, and the
                // one after that loads again.
                mAdRequestCounter = INIT_AD_REQUEST_COUNT;
            }
        } else if (mAdRequestCounter >= AD_REQUEST_TO_DESTROY) {
            // Wait for next round to load an ad
            mInterstitialAd = null;
            // Going one below the init value adds a waiting request: 2, 3, then 4 loads. This is
            // reached when a shown ad has not been dismissed by the next request, since dismissal
            // would have set the counter to zero.
            mAdRequestCounter = INIT_AD_REQUEST_COUNT - 1;
        }
    }

    private static void load(Activity context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Cleared before loading so that, if this load fails, show finds null and returns false
        // instead of showing an older ad.
        mInterstitialAd = null;
        InterstitialAd.load(
                context,
                mAdId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                mInterstitialAd = null;
                                mAdRequestCounter = 0;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull final AdError adError) {
                                Log.d(TAG, "onAdFailedToShowFullScreenContent() -----------------------------------------");
                                mInterstitialAd = null;
                                mAdRequestCounter = 0;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // On failure the field stays null, so the later show step returns false
                        // and the counter is reset.
                        Log.d(TAG, "onAdFailedToLoad() " + loadAdError.getMessage() + " -----------------------------------------");
                    }
                });
    }

    private static boolean show(Activity context) {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(context);
            return true;
        }
        return false;
    }
}
