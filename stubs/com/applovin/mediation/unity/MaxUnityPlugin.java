// Stand-in for the ad SDK's Unity plug-in (not served by any registry): its ad manager, which
// the bridge reads by reflection and hands to the ads as their revenue listener.
package com.applovin.mediation.unity;

import com.applovin.mediation.MaxAdRevenueListener;

public final class MaxUnityPlugin {
    private static final AdManager AD_MANAGER = new AdManager();

    private MaxUnityPlugin() {
    }

    public static AdManager getAdManager() {
        return AD_MANAGER;
    }

    public static final class AdManager implements MaxAdRevenueListener {
    }
}
