package com.weather.radar.forecast.localdaily.widget_guide;

public class GuideEntry {
    public int position;
    public int iconRes;
    public String title;

    /**
     * Takes title before iconRes, the reverse of the field order.
     */
    public GuideEntry(int position, String title, int iconRes) {
        this.position = position;
        this.iconRes = iconRes;
        this.title = title;
    }
}
