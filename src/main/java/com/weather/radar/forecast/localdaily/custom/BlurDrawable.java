/*
 * Draws a box-blurred copy of one bitmap with an adjustable radius and alpha, and turns any
 * drawable into a mutable ARGB_8888 bitmap it can wrap. Each draw call rounds the radius, copies
 * the bitmap, blurs the copy with a horizontal pass and then a vertical pass, and draws it at the
 * canvas origin without scaling. The held bitmap changes only when the canvas writes into it. The
 * blur is recomputed on every draw.
 */
package com.weather.radar.forecast.localdaily.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws a box-blurred copy of its bitmap. Drawn onto a canvas backed by the same
 * bitmap it blurs that bitmap in place (the widget background uses it that way).
 */
public class BlurDrawable extends Drawable {

    /**
     * Size used for drawables without an intrinsic size (a plain GradientDrawable reports -1).
     */
    private static final int DEFAULT_SIZE = 100;

    private final Bitmap bitmap;
    /**
     * Half-width of the blur window in pixels; the default 10 averages up to 21 pixels per pass.
     */
    private float radius = 10f;
    private int alpha = 255;

    public BlurDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setRadius(float radius) {
        // Negative radii become 0, and anything below 0.5 rounds to 0 in draw, which leaves the
        // image unblurred.
        this.radius = Math.max(0f, radius);
        invalidateSelf();
    }

    public float getRadius() {
        return radius;
    }

    /**
     * A BitmapDrawable's bitmap is copied rather than returned, so drawing into the result never
     * changes the drawable's own bitmap. Other drawables are rendered at their intrinsic size,
     * each missing dimension falls back to DEFAULT_SIZE, and their bounds stay set to the new
     * bitmap's size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap source = ((BitmapDrawable) drawable).getBitmap();
            return source.copy(Bitmap.Config.ARGB_8888, true);
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_SIZE;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) return;
        Bitmap blurred = blur(bitmap, Math.round(radius));
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(alpha);
        // Without the clear, translucent blurred pixels or an alpha below 255 would blend with the
        // sharp pixels already on the canvas.
        if (canvas.getWidth() == bitmap.getWidth() && canvas.getHeight() == bitmap.getHeight()) {
            // Same size as the target: the blurred pixels replace the original ones.
            canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        }
        canvas.drawBitmap(blurred, 0, 0, paint);
    }

    /**
     * Two-pass (horizontal then vertical) box blur over ARGB channels.
     */
    private static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        // Returns the unblurred copy, not the source, so the caller still gets a new mutable
        // bitmap.
        if (radius < 1 || w == 0 || h == 0) return out;
        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        boxPass(pixels, temp, w, h, radius, true);
        // The vertical pass writes back into pixels, so pixels holds the final result.
        boxPass(temp, pixels, w, h, radius, false);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static void boxPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                long a = 0, red = 0, g = 0, b = 0;
                int n = 0;
                // The window is clipped at the edges and n counts only the pixels inside it: with
                // r = 2, i = 0 averages three pixels and a middle pixel averages five.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += (p >>> 24) & 0xff;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Each channel average stays within 0..255, so the shifts cannot spill into a
                // neighbouring channel; integer division truncates, e.g. 254 / 4 = 63.
                int value = (int) ((a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n));
                if (horizontal) out[line * w + i] = value;
                else out[i * w + line] = value;
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }
}
