/*
 * Turns a horizontal drag of the thumb into a single unlock event. thumbOffset, the thumb's
 * distance from its start, is kept between 0 and maxOffset(); both are derived from the current
 * size. onTouchEvent changes the offset and onDraw paints the track, hint and thumb from it. After
 * an unlock the bar ignores touches until reset() clears the state, so the listener fires at most
 * once per reset.
 */
package com.weather.radar.forecast.localdaily.weather.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weather.radar.forecast.localdaily.R;

/**
 * Slide-to-unlock bar of the lock screen: a rounded track with a round thumb. Dragging the thumb to
 * the right end calls the OnUnlockListener once; releasing it earlier slides it back.
 */
public class UnlockBar extends View {

    public interface OnUnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private OnUnlockListener onUnlockListener;
    /**
     * Thumb travel in pixels; 0 is the left end and maxOffset() the right end.
     */
    private float thumbOffset = 0f;
    /**
     * Touch x minus the offset at touch down, so a move keeps the finger at the same spot on the
     * thumb instead of snapping the thumb's edge to the finger.
     */
    private float touchStartX;
    private boolean dragging;
    /**
     * Set by a completed slide; while it is set, onTouchEvent returns false for every event.
     */
    private boolean unlocked;
    private String hint = "";

    public UnlockBar(Context context) {
        super(context);
        init();
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trackPaint.setColor(Color.argb(90, 0, 0, 0));
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The size is 14 scaled pixels, so it follows the user's font scale.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(true);
        // The arrow is added to the localized label only here; setHint replaces the whole text,
        // arrow included.
        hint = getContext().getString(R.string.lbl_slide_to_unlock) + " \u2192";
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.onUnlockListener = listener;
    }

    public void setHint(String hint) {
        this.hint = hint;
        invalidate();
    }

    /**
     * Puts the thumb back at the start and allows the next unlock.
     */
    public void reset() {
        thumbOffset = 0f;
        dragging = false;
        unlocked = false;
        invalidate();
    }

    private float thumbRadius() {
        // Half the height minus the top padding; e.g. a 56 px bar with 4 px top padding gives
        // radius 24. The floor of 1 keeps the radius positive before layout, while the height is
        // still 0.
        return Math.max(1f, getHeight() / 2f - getPaddingTop());
    }

    private float maxOffset() {
        // Inner width minus the thumb diameter; e.g. 300 px wide with 4 px side paddings and
        // radius 24 gives 300 - 8 - 48 = 244. It is never negative, so a bar narrower than the
        // thumb cannot move it.
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default is 56 dp tall and five times that wide; resolveSize keeps it when the parent
        // leaves the size open, caps it under AT_MOST and replaces it under EXACTLY.
        int defaultHeight = (int) (56 * getResources().getDisplayMetrics().density);
        int height = resolveSize(defaultHeight, heightMeasureSpec);
        int width = resolveSize(getSuggestedMinimumWidth() > 0 ? getSuggestedMinimumWidth() : defaultHeight * 5, widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        trackRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(trackRect, getHeight() / 2f, getHeight() / 2f, trackPaint);
        // Shifting the baseline by half of descent plus ascent centers the text vertically on the
        // middle of the view.
        float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(hint, getWidth() / 2f, textY, textPaint);
        canvas.drawCircle(getPaddingLeft() + radius + thumbOffset, getHeight() / 2f, radius, thumbPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || unlocked) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float thumbX = getPaddingLeft() + thumbOffset;
                // Only a touch on the thumb starts a drag.
                dragging = event.getX() >= thumbX - thumbRadius() && event.getX() <= thumbX + 3 * thumbRadius();
                touchStartX = event.getX() - thumbOffset;
                if (dragging && getParent() != null) {
                    // Stops a parent such as a pager from taking the horizontal drag away from the
                    // thumb.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false for a touch off the thumb means this view receives no further
                // events of that gesture.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                // Clamped to 0..maxOffset(), so dragging past either end pins the thumb there.
                thumbOffset = Math.max(0f, Math.min(maxOffset(), event.getX() - touchStartX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return false;
                dragging = false;
                // The slide counts once the thumb reaches 90% of the track.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && maxOffset() > 0 && thumbOffset >= maxOffset() * 0.9f) {
                    // Snaps the thumb to the right end before redrawing and notifying.
                    thumbOffset = maxOffset();
                    unlocked = true;
                    invalidate();
                    if (onUnlockListener != null) {
                        // Runs after unlocked is set, so a reset() called inside the listener
                        // re-arms the bar.
                        onUnlockListener.onUnlock();
                    }
                } else {
                    // A short slide or a cancel puts the thumb back at the start without
                    // animation.
                    thumbOffset = 0f;
                    invalidate();
                }
                return true;
        }
        // Other actions, such as extra pointers, go to View's default handling.
        return super.onTouchEvent(event);
    }
}
