// Stand-in for the ad SDK's entry point (the real SDK is not built here): one instance per
// process, which the rewarded ad's constructor takes.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }
}
