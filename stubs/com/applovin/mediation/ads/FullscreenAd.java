// Stand-in for the ad SDK's full-screen ads (the real SDK is not built here, and no ad server can
// be reached): every load is filled with an ad that the stand-in makes itself, and a show puts
// nothing on screen. Callbacks are posted to the main thread, as the SDK posts them.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    /**
     * The loaded ad, until it is shown or destroyed.
     */
    private volatile MaxAd loadedAd;
    private volatile boolean isDestroyed;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    /**
     * The stand-in's ads never expire, so this listener is never called.
     */
    public void setExpirationListener(MaxAdExpirationListener listener) {
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
    }

    public boolean isReady() {
        return loadedAd != null && !isDestroyed;
    }

    public void loadAd() {
        MAIN.post(new Runnable() {
            public void run() {
                if (isDestroyed) {
                    return;
                }
                loadedAd = new MaxAd(adUnitId, format);
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    /**
     * Nothing goes on screen: display and hide come back to back in one posted task, while the SDK
     * opens its own full-screen activity.
     */
    public void showAd(String placement, String customData, final Activity activity) {
        final MaxAd ad = loadedAd;
        final boolean ready = isReady();
        loadedAd = null;
        MAIN.post(new Runnable() {
            public void run() {
                if (isDestroyed) {
                    return;
                }
                if (!ready || activity == null || activity.isFinishing()) {
                    listener.onAdDisplayFailed(ad,
                            new MaxError(-1, ready ? "activity_unavailable" : "ad_not_ready"));
                    return;
                }
                listener.onAdDisplayed(ad);
                onShown(ad);
                listener.onAdHidden(ad);
            }
        });
    }

    /**
     * Runs between the display and the hide of a shown ad.
     */
    void onShown(MaxAd ad) {
    }

    public void destroy() {
        isDestroyed = true;
    }
}
