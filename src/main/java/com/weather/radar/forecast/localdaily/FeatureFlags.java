/*
 * Holds static final boolean values: four base values and named aliases that other code reads.
 * Banner ads and one default-on flag are parsed as true, and two default-off flags as false.
 */
package com.weather.radar.forecast.localdaily;

/**
 * Container for boolean feature flags.
 */
public final class FeatureFlags {
    /**
     * Each alias below only copies a base value, so changing a base value changes every alias
     * mapped to it.
     */
    public static final boolean DEFAULT_OFF_FLAG = Boolean.parseBoolean("false");
    public static final boolean BANNER_ADS_ENABLED = Boolean.parseBoolean("true");
    public static final boolean SECOND_DEFAULT_OFF_FLAG = Boolean.parseBoolean("false");
    public static final boolean DEFAULT_ON_FLAG = Boolean.parseBoolean("true");

    /** Names the code reads, each standing for one of the four flags above. */
    public static final boolean adsEnabled = BANNER_ADS_ENABLED;
    public static final boolean isPro = DEFAULT_OFF_FLAG;
    public static final boolean fullVersion = DEFAULT_OFF_FLAG;
    public static final boolean fullVersionRowHidden = DEFAULT_OFF_FLAG;
    public static final boolean lockScreenRowHidden = DEFAULT_OFF_FLAG;
    public static final boolean isDebug = SECOND_DEFAULT_OFF_FLAG;
    public static final boolean skipAdsFrequencyCap = SECOND_DEFAULT_OFF_FLAG;
    public static final boolean enabled = DEFAULT_ON_FLAG;
}
