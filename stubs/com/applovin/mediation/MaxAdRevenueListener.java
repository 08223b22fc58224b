// Stand-in for the ad SDK's revenue listener (the real SDK is not built here); the stand-in pays
// no revenue, so it calls none of its members and the bridge names none.
package com.applovin.mediation;

public interface MaxAdRevenueListener {
}
