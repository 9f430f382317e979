// Stand-in for the device firmware's feature table, which no registry serves.
// A feature is on when the JVM system property of its name is "true"
// (-DSEC_FLOATING_FEATURE_SETTINGS_SUPPORT_EASY_MODE_30=true, or System.setProperty),
// and off otherwise, as on a device without it.
package com.samsung.android.feature;

public class FloatingFeature {

    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        return Boolean.getBoolean(tag);
    }
}
