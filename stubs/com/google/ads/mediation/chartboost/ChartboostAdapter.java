// Stand-in for the Chartboost mediation adapter: builds the extras bundle of an ad request.
package com.google.ads.mediation.chartboost;

import android.os.Bundle;

import com.chartboost.sdk.Chartboost;

public class ChartboostAdapter {

    public static class ChartboostExtrasBundleBuilder {
        private final Bundle extras = new Bundle();

        public ChartboostExtrasBundleBuilder setFramework(Chartboost.CBFramework framework, String version) {
            extras.putString("framework", framework.name());
            extras.putString("frameworkVersion", version);
            return this;
        }

        public Bundle build() {
            return extras;
        }
    }
}
