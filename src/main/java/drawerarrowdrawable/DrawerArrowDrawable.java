/*
 * Draws a stroked icon whose whole geometry is interpolated by one clamped parameter t.
 * setParameter stores t and invalidates, and draw rebuilds every line from the current bounds and
 * t on each call. The picture is rotated by 180·t degrees about the bounds' center while the
 * middle bar shortens and the outer bars close in and tilt by up to 45 degrees. The intrinsic size
 * is 24dp, converted to pixels once in the constructor.
 */
package drawerarrowdrawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * The menu icon that morphs between three bars (parameter 0) and a back arrow (parameter 1).
 */
public class DrawerArrowDrawable extends Drawable {

    private static final float SIZE_DP = 24f;
    private static final float STROKE_DP = 2f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSize;
    private float mParameter = 0f;

    public DrawerArrowDrawable(Resources resources) {
        mSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIZE_DP,
                resources.getDisplayMetrics()));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_DP,
                resources.getDisplayMetrics()));
        mPaint.setColor(0xFFFFFFFF);
    }

    /**
     * 0 shows the three bars, 1 the arrow; values between draw the morph. Clamped to 0..1.
     */
    public void setParameter(float parameter) {
        mParameter = Math.max(0f, Math.min(1f, parameter));
        invalidateSelf();
    }

    public float getParameter() {
        return mParameter;
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The shorter side sets the scale, so the icon stays square in non-square bounds; empty
        // bounds draw nothing.
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float t = mParameter;

        // bars: 18/24 of the size wide, 6/24 apart
        float half = size * 9f / 24f;
        float gap = size * 6f / 24f;

        canvas.save();
        // At t=1 the arrow is built with its tip on the right, and this half turn makes it point
        // left; restore() at the end hands the canvas back unrotated.
        canvas.rotate(180f * t, cx, cy);

        // middle bar: shortens a little on its right end to become the arrow shaft
        canvas.drawLine(cx - half, cy, cx + half - lerp(0, size * 2f / 24f, t), cy, mPaint);

        // outer bars: their left ends move to the arrow tip and they turn by 45 degrees
        float headLength = lerp(2f * half, size * 10f / 24f, t);
        // side -1 is the upper bar and +1 the lower; both start at the right end and reach
        // leftwards by headLength, so at t=0 they span the full width 2·half.
        for (int side = -1; side <= 1; side += 2) {
            float startX = cx + half;
            float startY = cy + side * lerp(gap, 0, t);
            // Negating by side mirrors the tilt. With size 24 at t=1, headLength is 10, so each
            // far end sits about 7.07 left of the tip and 7.07 above or below it.
            float angle = (float) Math.toRadians(45f * t) * -side;
            float endX = startX - headLength * (float) Math.cos(angle);
            float endY = startY - headLength * (float) Math.sin(angle);
            canvas.drawLine(startX, startY, endX, endY, mPaint);
        }
        canvas.restore();
    }

    /**
     * setParameter keeps t within 0..1, so results stay between from and to.
     */
    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }
}
