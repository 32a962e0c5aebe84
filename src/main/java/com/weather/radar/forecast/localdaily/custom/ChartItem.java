package com.weather.radar.forecast.localdaily.custom;

/**
 * One column of the daily temperature chart: the day's low and high, and the scale values shared
 * by all columns so the bars line up.
 */
public class ChartItem {
    /** Span between the day's rounded high and low, in degrees. */
    public int tempRange;
    /** The day's rounded low. */
    public int tempMin;
    /** The day's rounded high. */
    public int tempMax;
    /** Largest tempRange of all days; the chart's 120dp height is divided by it. */
    public int scaleRange;
    /** Highest rounded high of all days; the label offset is measured from it. */
    public int highestTemp;
    /** Highest rounded low of all days. */
    public int highestMin;
    /** Column height in pixels, the same for every column. */
    public int chartHeight;

    public ChartItem(int tempRange, int tempMin, int tempMax) {
        this.tempRange = tempRange;
        this.tempMin = tempMin;
        this.tempMax = tempMax;
    }
}
