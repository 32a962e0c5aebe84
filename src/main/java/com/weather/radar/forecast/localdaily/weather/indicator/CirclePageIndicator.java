/*
 * Draws a dot for each page of the bound pager, filling the dot for currentPage and outlining the
 * rest. setViewPager must come before setCurrentItem; it registers this view as the pager's page
 * listener. From then on, onPageSelected keeps currentPage in step and forwards each event to the
 * extra listener. Both size and dot positions come from radius and the adapter's page count, which
 * onMeasure and onDraw read fresh each time.
 */
package com.weather.radar.forecast.localdaily.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots under a ViewPager, one per page, the current page filled. It listens to the pager
 * itself and passes every page event on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * context.getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing, so this view is never added as a listener
        // twice.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Unregisters from the old pager first, so the old pager stops moving this indicator's
            // dot.
            viewPager.removeOnPageChangeListener(this);
        }
        // A pager without an adapter is rejected, because the dot count comes from the adapter.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        // Starts from the pager's current item, because no selection event arrives for the page
        // already showing.
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // requestLayout is needed as well as invalidate, because the measured size depends on the
        // radius.
        requestLayout();
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        // Set here too, so the dot moves even if the pager sends no selection event for this
        // change.
        currentPage = item;
        invalidate();
    }

    public void notifyDataSetChanged() {
        // Call this after the adapter's count changes; onMeasure and onDraw then read the new
        // count.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        // No pager or no adapter counts as zero pages, so nothing is drawn.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        if (currentPage >= count) {
            // A page index left over from a longer list is clamped to the last dot.
            currentPage = count - 1;
        }
        // Centers are three radii apart, leaving one radius of space between dots, and the row is
        // centered in the padded width. E.g. radius 3 and 4 pages give a row of 3 * 9 + 6 = 33 px,
        // with the first center one radius in from its left end.
        float gap = radius * 3;
        float totalWidth = (count - 1) * gap + 2 * radius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * gap;
            canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot is 2 radii wide with one radius between neighbors, plus 1 px so the cast to int
        // does not clip. E.g. radius 3 and 4 pages give 24 + 9 + 1 = 34 px plus padding.
        int wantedWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The filled dot is updated before forwarding, so the extra listener already sees the
        // indicator on the new page.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
