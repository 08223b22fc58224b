// Stand-in for the ad SDK's rewarded ad listener (the real SDK is not built here).
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
