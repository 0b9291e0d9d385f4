/*
 * Drives a banner AdView. show resets a display counter and loads an ad request, resume counts one
 * more display and resumes the view, and pause either pauses it or, once the count reaches the
 * limit, destroys it and loads it again paused. The no-argument constructor leaves the view null
 * and the limit zero, so every instance method then does nothing. The static init starts the
 * Mobile Ads SDK and only logs each adapter's state.
 */
package com.obledor.customkeykeyboard;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.obledor.customkeykeyboard.manager.ContextHolder;

import java.util.Map;

public final class AdLoader {

    private static final String TAG = "AdLoader";

    private AdView mAdView = null;
    /**
     * Number of show and resume cycles allowed before pause reloads the ad instead of just pausing
     * it.
     */
    private final int mMaxAdShown;
    private int mAdShownCounter = 0;

    public AdLoader() {
        mMaxAdShown = 0;
    }

    public AdLoader(@NonNull View adView, int maxAdShown) {
        mAdView = (AdView)adView;
        mMaxAdShown = maxAdShown;
    }

    public static void init() {
        MobileAds.initialize(ContextHolder.get(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "AdMob onInitializationComplete.");
                Map<String, AdapterStatus> map = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : map.keySet()) {
                    AdapterStatus status = map.get(adapterClass);
                    if (status != null) {
                        // NOT_READY(0), READY(1)
                        Log.d(TAG, adapterClass + ": " + status.getInitializationState());
                    }
                }
            }
        });
    }

    public void show() {
        show(false);
    }

    public void show(boolean pauseAfterLoad) {
        // Set to one so the count restarts with each load, and resume calls raise it. Example with
        // a limit of 3: show gives 1 and pause pauses, resume gives 2 and pause pauses, resume
        // gives 3 and pause reloads.
        mAdShownCounter = 1;
        if (mAdView != null) {
            new asyncLoadAd(mAdView, pauseAfterLoad).execute();
        }
    }

    public void resume() {
        ++mAdShownCounter;
        if (mAdView != null) {
            mAdView.resume();
        }
    }
    public void pause() {
        if (mAdView != null) {
            if (mAdShownCounter < mMaxAdShown) {
                mAdView.pause();
            } else {
                // Disable Ad
                mAdView.destroy();
                // Passing true makes the new load end with the view paused, and the counter goes
                // back to one.
                show(true);
            }
        }
    }
    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    private static void setTestDeviceIds() {
    }

    private class asyncLoadAd extends AsyncTask<Void, Void, Void> {
        boolean mPauseAfterLoad = false;
        AdView mAdViewObj;

        asyncLoadAd(AdView adView, boolean pauseAfterLoad) {
            mAdViewObj = adView;
            mPauseAfterLoad = pauseAfterLoad;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... unused) {
        }

        @Override
        protected Void doInBackground(Void... unused) {
            return null;
        }

        /**
         * Runs on the main thread after the empty background step, so the ad request is built and
         * loaded there.
         */
        @Override
        protected void onPostExecute(Void result) {
            //Create an adRequest
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            if (mAdViewObj != null) {
                //Show the adView
                mAdViewObj.loadAd(adRequestBuilder.build());
                if (mPauseAfterLoad) {
                    mAdViewObj.pause();
                }
            }
        }
    }
}
