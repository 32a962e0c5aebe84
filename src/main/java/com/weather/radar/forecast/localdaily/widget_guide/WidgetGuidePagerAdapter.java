/*
 * Pages through a list of WidgetGuide steps and creates a PagerWidgetGuideItem for each position
 * when the pager asks for it. The list is held by reference, so the page count follows its current
 * size.
 */
package com.weather.radar.forecast.localdaily.widget_guide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class WidgetGuidePagerAdapter extends FragmentStatePagerAdapter {

    List<WidgetGuide> items;

    public WidgetGuidePagerAdapter(FragmentManager fm, List<WidgetGuide> list) {
        super(fm);
        items = list;
    }

    @Override
    public Fragment getItem(int position) {
        // Called whenever a page has to be created, including again after the state adapter has
        // destroyed it.
        return PagerWidgetGuideItem.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
