/*
 * Draws an outlined circle for every page of an attached ViewPager, with centres three radii
 * apart, plus one filled marker whose x position follows the current page and the fraction it has
 * been dragged. Attaching a pager registers this view as its page-change listener, so the scroll
 * and selection callbacks keep currentPage and pageOffset current and trigger redraws. The
 * measured size comes from the radius and the adapter's page count, so changing either one asks
 * for a new layout.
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
 * A row of circles, one per pager page, centred in the view; the current page's circle is filled.
 */
public class CirclePageIndicatorLockScreen extends View implements ViewPager.OnPageChangeListener {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 4 dp in pixels; it sets the circle size, the 3 * radius spacing and the measured
     * size.
     */
    private float radius;
    private ViewPager viewPager;
    private int currentPage;
    /**
     * Fraction from 0 to 1 of the drag from currentPage towards the next page; reset to 0 when a
     * page is selected.
     */
    private float pageOffset;

    public CirclePageIndicatorLockScreen(Context context) {
        this(context, null);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        // With density 2.0 this gives an 8 px radius and a 2 px outline.
        radius = 4 * density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1 * density);
        strokePaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // The measured width and height depend on the radius, so a redraw alone would leave the
        // old size.
        requestLayout();
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        // Returning early for the same pager keeps the listener from being added twice.
        if (this.viewPager == viewPager) return;
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            // Syncs the marker with the pager's page at attach time; the scroll callbacks take
            // over after that.
            currentPage = viewPager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        currentPage = item;
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private int getPageCount() {
        if (viewPager == null) return 0;
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each circle takes 2r and each gap r; with r = 8 and 3 pages that is 48 + 16 + 1 = 65 px
        // plus padding.
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + strokePaint.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // Nothing is drawn without a pager, without an adapter, or with an empty adapter.
        if (count == 0) return;
        float spacing = 3 * radius;
        float totalWidth = (count - 1) * spacing;
        // Centres the row: with a 100 px width, r = 8 and 3 pages, totalWidth is 48 and the
        // centres sit at 26, 50 and 74.
        float startX = (getWidth() - totalWidth) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * spacing, cy, radius, strokePaint);
        }
        // At page 1 with offset 0.5 and the numbers above, the marker is drawn at 26 + 1.5 * 24 =
        // 62, halfway between the second and third circles.
        canvas.drawCircle(startX + (currentPage + pageOffset) * spacing, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the leftmost visible page, so the offset alone carries the
        // marker towards the next circle.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        pageOffset = 0f;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
