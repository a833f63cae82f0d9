// Stand-in for the Chartboost SDK: only the framework names that an ad request carries.
package com.chartboost.sdk;

public class Chartboost {

    public enum CBFramework {
        CBFrameworkOther
    }
}
