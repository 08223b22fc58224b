// Stand-in for the ad SDK's ad review listener (the real SDK is not built here); the stand-in
// reviews no creative, so it calls none of its members and the bridge names none.
package com.applovin.mediation;

public interface MaxAdReviewListener {
}
