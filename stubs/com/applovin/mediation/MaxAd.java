// Stand-in for the ad SDK's ad description (the real SDK is not built here): the getters the
// bridge reads, for an ad that the stand-in makes itself and that no network served.
package com.applovin.mediation;

public final class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;

    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    /**
     * Fixed here; the SDK names the network that served the ad.
     */
    public String getNetworkName() {
        return "stand-in";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getCreativeId() {
        return null;
    }

    public String getPlacement() {
        return null;
    }

    public double getRevenue() {
        return 0.0;
    }

    public String getRevenuePrecision() {
        return "undefined";
    }

    public long getRequestLatencyMillis() {
        return 0L;
    }

    public String getDspName() {
        return null;
    }
}
