package com.weather.radar.forecast.localdaily;

/**
 * Container for boolean feature flags.
 */
public final class FeatureFlags {
    /**
     * Parsing from strings means these are not compile-time constants, so code that branches on
     * them stays in.
     */
    public static final boolean DEFAULT_OFF_FLAG = Boolean.parseBoolean("false");
    public static final boolean BANNER_ADS_ENABLED = Boolean.parseBoolean("true");
    public static final boolean SECOND_DEFAULT_OFF_FLAG = Boolean.parseBoolean("false");
    public static final boolean DEFAULT_ON_FLAG = Boolean.parseBoolean("true");
}
