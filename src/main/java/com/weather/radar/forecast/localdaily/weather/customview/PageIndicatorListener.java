package com.weather.radar.forecast.localdaily.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.weather.radar.forecast.localdaily.adapters.LocationPagerAdapter;
import com.weather.radar.forecast.localdaily.custom.CustomViewPager;

/**
 * Page listener of the home pager. A selected page gets its address (which sets the toolbar title)
 * and its ad state; when scrolling stops on one of the two wrap-around copies the pager jumps,
 * without animation, to the real page it copies (page 0 → last address, last page → page 1).
 */
public class PageIndicatorListener implements ViewPager.OnPageChangeListener {
    private final CustomViewPager pager;
    private final LocationPagerAdapter adapter;

    public PageIndicatorListener(CustomViewPager pager, LocationPagerAdapter adapter) {
        this.pager = pager;
        this.adapter = adapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        // The page's fragment is made first, so a page selected before the pager built it (a
        // widget launch scrolling far) still gets its address and sets the title.
        adapter.getItem(position);
        adapter.bindPageAddress(position);
        adapter.updateAdVisibility(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }
        int count = adapter.getCount();
        if (count <= 1) {
            return;
        }
        int current = pager.getCurrentItem();
        if (current == 0) {
            pager.setCurrentItem(count - 2, false);
        } else if (current == count - 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
