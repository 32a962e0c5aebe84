package com.weather.radar.forecast.localdaily.widget_guide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.n;

import java.util.List;

public class WidgetGuidePagerAdapter extends n {

    List<WidgetGuide> items;

    public WidgetGuidePagerAdapter(i_2 fm, List<WidgetGuide> list) {
        super(fm);
        // Holds the caller's list itself, so the page count follows that list's size.
        items = list;
    }

    @Override
    public Fragment b(int position) {
        // Each call builds a new page fragment from the item at that position.
        return PagerWidgetGuideItem.newInstance(items.get(position));
    }

    @Override
    public int a() {
        return items.size();
    }
}
