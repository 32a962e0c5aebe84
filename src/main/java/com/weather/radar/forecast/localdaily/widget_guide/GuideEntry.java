package com.weather.radar.forecast.localdaily.widget_guide;

public class GuideEntry {
    public int previewRes;
    public int backgroundRes;
    public String title;

    /**
     * Takes title before backgroundRes, the reverse of the field order.
     */
    public GuideEntry(int previewRes, String title, int backgroundRes) {
        this.previewRes = previewRes;
        this.backgroundRes = backgroundRes;
        this.title = title;
    }
}
