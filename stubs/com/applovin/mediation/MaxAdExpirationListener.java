// Stand-in for the ad SDK's expiration listener (the real SDK is not built here); the stand-in's
// ads never expire.
package com.applovin.mediation;

public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd oldAd, MaxAd newAd);
}
