/*
 * Static bitmap and view-background helpers built on Canvas drawing. They cover a blur that works
 * on a 48x48 copy (optionally upscaled with a centred frame and watermark), a 16:9 crop,
 * bottom-strip copies, and clearing near-black edge rows. They also build quadratic-alpha gradient
 * overlays set as ImageView backgrounds, plus circle, tint and flat-colour bitmaps. Each method
 * makes its own Canvas and Paint, so no state is shared. blurBitmap and copyImagePartForBlur write
 * into a caller's bitmap, while most others return a new one.
 */
package com.calrozo.myutillibrary.imageUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.ImageView;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class ImageProcessingUtils {

    /**
     * Divisor for the colour-stop count in the one-argument-colour setupGradientOverlay. At 1.0
     * the count equals stepsCount, so no transparent stops are prepended.
     */
    private static final float COEF2 = 1.0f;

    public static Bitmap createBlurredBitmapForVideoShare(Bitmap bitmap, boolean withFrame,
                                                          int resultWidth, int resultHeight,
                                                          Bitmap watermarkBitmap) {

        // Initially make tiny version
        Bitmap tinyBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The source is squeezed to 48x48 regardless of its aspect ratio, so the blur runs on only
        // 2304 pixels. Filtering smooths the downscale.
        Canvas tinyCanvas = new Canvas(tinyBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        tinyCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, tinyBitmap.getWidth(), tinyBitmap.getHeight()),
                paint);
        //blur tiny bitmap
        blurBitmap(tinyBitmap);

        // Without a frame the caller gets the 48x48 blurred bitmap, and resultWidth, resultHeight
        // and the watermark are ignored.
        if (withFrame) {
            // Then upscale tiny bitmap to result size
            Bitmap enlargedBitmap = Bitmap.createBitmap(resultWidth, resultHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas enlargedCanvas = new Canvas(enlargedBitmap);
            // Stretching the tiny blurred bitmap to the result size with filtering adds more
            // softness.
            enlargedCanvas.drawBitmap(tinyBitmap,
                    new Rect(0, 0, tinyBitmap.getWidth(), tinyBitmap.getHeight()),
                    new Rect(0, 0, enlargedBitmap.getWidth(), enlargedBitmap.getHeight()),
                    paint);

            //then draw frame bitmap to enlarged bitmap with center crop
            int dstSize = resultHeight / 4;
            // The whole source is drawn into a centred square of side resultHeight / 4. Example:
            // 720x1280 gives side 320, left 200, top 480.
            int dstLeft = (enlargedBitmap.getWidth() - dstSize) / 2;
            int dstTop = (enlargedBitmap.getHeight() - dstSize) / 2;

            enlargedCanvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(dstLeft, dstTop, dstLeft + dstSize, dstTop + dstSize),
                    paint);

            //draw logo for snap result
            if (watermarkBitmap != null) {
                // The watermark is 9.7% of the result height, keeps its own aspect ratio, and is
                // inset by 7% of the height from the right and bottom. At height 1280 that is
                // about 124 px tall with about 90 px padding.
                float watermarkHeight = resultHeight * 0.097f;
                float watermarkW2HRatio = (float) watermarkBitmap.getWidth() /
                        watermarkBitmap.getHeight();
                float watermarkWidth = watermarkW2HRatio * watermarkHeight;
                float watermarkDrawPadding = resultHeight * 0.070f;

                RectF watermarkRect = new RectF(resultWidth - watermarkWidth - watermarkDrawPadding,
                        resultHeight - watermarkHeight - watermarkDrawPadding,
                        resultWidth - watermarkDrawPadding,
                        resultHeight - watermarkDrawPadding);

                enlargedCanvas.drawBitmap(watermarkBitmap,
                        new Rect(0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight()),
                        watermarkRect,
                        paint);
            }

            return enlargedBitmap;
        } else {
            //or return tiny bitmap as a result
            return tinyBitmap;
        }
    }

    /**
     * Stretches the bottom-centre strip of src (middle three fifths of the width, bottom fifth of
     * the height) over the whole of dst. Example: a 500x1000 src gives the rect (100, 800, 400,
     * 1000).
     */
    public static void copyImagePartForBlur(Bitmap dst, Bitmap src) {
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        Rect srcRect = new Rect();

        int offToCenterW = (int) (src.getWidth() / 5f);
        int offToCenterH = (int) (src.getHeight() / 5f);

        srcRect.set(offToCenterW, 4 * offToCenterH,
                offToCenterW * 4, src.getHeight());

        int dstW = dst.getWidth();
        int dstH = dst.getHeight();

        canvas.drawBitmap(src, srcRect, new Rect(0, 0, dstW, dstH), paint);
    }

    /**
     * Blurs in place. The fast result is drawn over the bitmap at 0,0, and an exception or a null
     * result falls back to a per-pixel 16x16 box average. Because that fallback writes pixels as
     * it goes, later averages read neighbours that were already averaged, and alpha becomes
     * opaque.
     */
    public static void blurBitmap(Bitmap bitmap) {
        Bitmap result = null;
        boolean isFastBlurSuccess = true;
        try {
            result = FastBlur.fastBlur(bitmap, 1.0f, 16);
        } catch (Exception e) {
            isFastBlurSuccess = false;
            MiscUtils.log("Error blurring bitmap with fast blur! " +
                    "Fallback to simple implementation", false);
        }

        if (result != null && isFastBlurSuccess) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(result, 0, 0, paint);
        } else {
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int avgColor = getAverageColor(bitmap, x, y, 16);
                    bitmap.setPixel(x, y, avgColor);
                }
            }
        }

    }

    /**
     * Averages RGB over a window from x - size/2 up to but excluding x + size/2, in each axis,
     * counting the centre pixel once and skipping pixels off the bitmap. Example: size 16 at (0,0)
     * covers columns and rows 0..7, so 64 pixels. A size of 0 or 1 returns the centre colour.
     * Alpha is always 255.
     */
    public static int getAverageColor(Bitmap bmp, int x, int y, int size) {
        int rSum, gSum, bSum;
        rSum = gSum = bSum = 0;
        int color = bmp.getPixel(x, y);
        rSum += Color.red(color);
        gSum += Color.green(color);
        bSum += Color.blue(color);

        int totalGreaterThan = 1;
        for(int i = x - size / 2; i < x + size / 2; i++) {
            for(int j = y - size / 2; j < y + size / 2; j++) {
                // the center pixel is already counted above
                if (x != i || y != j) {
                    if (i >= 0 && i < bmp.getWidth()) {
                        if (j >= 0 && j < bmp.getHeight()) {
                            color = bmp.getPixel(i, j);
                            rSum += Color.red(color);
                            gSum += Color.green(color);
                            bSum += Color.blue(color);
                            totalGreaterThan++;
                        }
                    }
                }
            }
        }

        return Color.argb(255 , rSum / totalGreaterThan, gSum / totalGreaterThan,
                bSum / totalGreaterThan);
    }

    /**
     * Output is the source width by width * 9 / 16 tall, taken from the vertical middle. Example:
     * 1080x1920 gives height 607 and top offset 656. A source wider than 16:9, such as 2000x1000,
     * clamps the offset to 0 and stretches the whole source to 1125 rows.
     */
    public static Bitmap makeAspect16To9(Bitmap source) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        int srcTopClipped = (int) (srcWidth / 16f * 9f);

        int dstTopY = (srcHeight - srcTopClipped) / 2;
        dstTopY = dstTopY < 0 ? 0 : dstTopY;

        Bitmap result = Bitmap.createBitmap(srcWidth, srcTopClipped, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);

        Rect src = new Rect();
        Rect dst = new Rect();

        src.set(0, dstTopY, srcWidth - 1, srcHeight - 1 - dstTopY);
        dst.set(0, 0, srcWidth - 1, srcTopClipped - 1);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(source, src, dst, paint);
        return result;
    }

    /**
     * Uses the smaller of the top and bottom dark-row counts and copies everything between them to
     * the same position in a same-size bitmap, so those edge rows stay transparent. Example: 10
     * dark rows at the top and 30 at the bottom clear 10 rows at each edge.
     */
    public static Bitmap clearDarkLines1(Bitmap source) {
        int linesCountTop = detectBlackLinesCount(source, true);
        int linesCountBottom = detectBlackLinesCount(source, false);

        int linesCountSmallest = Math.min(linesCountTop, linesCountBottom);

        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        Bitmap result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);

        Rect src = new Rect();

        src.set(0, linesCountSmallest, srcWidth - 1,
                srcHeight - 1 - linesCountSmallest);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(source, src, src, paint);
        return result;
    }

    /**
     * Samples every (w/20)-th pixel per row, or every pixel when w is under 20. A row is bright
     * when any sample's RGB average exceeds
     * 16. Returns the first bright row's index, which equals the number of dark rows before it. An
     * image with no bright row returns 0.
     */
    private static int detectBlackLinesCount(Bitmap source, boolean isTop) {
        int x, y;
        int b;
        int color;

        int w = source.getWidth();
        int h = source.getHeight();

        int blackLinePixelThreshold = 16;

        int linesCount = 0;

        boolean shouldFinishOnFirstBrightLine = true;
        boolean lineEmptyDetected = false;

        // Example: width 1080 gives step 54, so samples x = 0, 54, ... 1026, which is 20 per row.
        int step = Math.max(1, w / 20);

        // The loop stops after the first row that has a bright sample. The inner loop still
        // finishes that row, but linesCount keeps the same y.
        for (y = 0; !(shouldFinishOnFirstBrightLine && lineEmptyDetected) &&
                y < source.getHeight(); y++) {

            for (x = 0; x < w; x = x + step) {
                if (isTop) {
                    color = source.getPixel(x, y);
                } else {
                    // For the bottom scan, y counts upward from the last row, so the count is
                    // again measured from that edge.
                    color = source.getPixel(x, h - 1 - y);
                }
                b = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;

                if (b > blackLinePixelThreshold) {
                    lineEmptyDetected = true;
                    linesCount = y;
                }
            }
        }

        return linesCount;
    }

    /**
     * Builds an 8-stop gradient from transparent at the top to opaque color at the bottom and sets
     * it as the view's background. With q = 255/64, the ramp alphas are 0, 3, 15, 35, 63, 99, 143,
     * and the last is forced to 255. Reversed and subtracted from 255, the stop alphas become 0,
     * 112, 156, 192, 220, 240, 252, 255, so opacity rises quickly below the top.
     */
    public static void setupGradientOverlay(int color, ImageView gradientView) {
        //Calculate numberOfSteps for gradient and its colors.
        int stepsCount = 8;
        float q = ((float) 255) / (stepsCount * stepsCount);
        int[] ovColorsA = new int[stepsCount];
        for (int i = 0; i < ovColorsA.length; i++) {
            ovColorsA[i] = (int) (q * i * i);
            //Last item is opaque - fixing approximation error
            if (i == ovColorsA.length - 1) {
                ovColorsA[i] = 255;
            }
        }
        //First item is transparent
        ovColorsA[0] = 0;

        //Setup overlay panel colors
        int scrGColors = (int) (stepsCount / COEF2);
        int[] ovColors = new int[scrGColors];
        for (int i = 0; i < ovColors.length - stepsCount; i++) {
            ovColors[i] = Color.TRANSPARENT;
        }
        for (int i = 0; i < stepsCount; i++) {
            ovColors[i + ovColors.length - stepsCount] =
                    Color.argb(
                            255 - ovColorsA[stepsCount - (i) - 1],
                            Color.red(color),
                            Color.green(color),
                            Color.blue(color)
                    );
        }

        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                ovColors);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            gradientView.setBackgroundDrawable(gd);
        } else {
            gradientView.setBackground(gd);
        }
    }

    /**
     * With top true, the same 8-stop ramp is padded in front with transparent stops, whose count
     * is stepsCount / coef, floored to at least 8. Example: coef 0.5 gives 16 stops, so the ramp
     * fills the lower half, while coef 2 gives 4, clamped to 8. With top false, a plain two-stop
     * gradient from transparent to color is used and coef has no effect.
     */
    public static void setupGradientOverlay(ImageView gradientView, boolean top,
                                            int color, float coef) {
        int[] simpleColors = {Color.TRANSPARENT, color};
        //Calculate numberOfSteps for gradient and its colors.
        int stepsCount = 8;
        float q = ((float) 255) / (stepsCount * stepsCount);
        int[] ovColorsA = new int[stepsCount];
        for (int i = 0; i < ovColorsA.length; i++) {
            ovColorsA[i] = (int) (q * i * i);
            //Last item is opaque - fixing approximation error
            if (i == ovColorsA.length - 1) {
                ovColorsA[i] = 255;
            }
        }
        //First item is transparent
        ovColorsA[0] = 0;

        //Setup overlay panel colors
        int scrGColors = (int) (stepsCount / coef);

        if (scrGColors < stepsCount) {
            scrGColors = stepsCount;
        }
        int[] ovColors = new int[scrGColors];
        if (top) {
            //in case of coef value > 1 we need to fill fast appearing part
            //of gradient with transparency.
            for (int i = 0; i < ovColors.length - stepsCount; i++) {
                ovColors[i] = Color.TRANSPARENT;
            }
            for (int i = 0; i < stepsCount; i++) {
                ovColors[i + ovColors.length - stepsCount] =
                        Color.argb(
                                255 - ovColorsA[stepsCount - (i) - 1],
                                Color.red(color),
                                Color.green(color),
                                Color.blue(color)
                        );
            }
        }

        //let's setup gradient overlay direction and render style
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                top ? ovColors : simpleColors);

        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            gradientView.setBackgroundDrawable(gd);
        } else {
            gradientView.setBackground(gd);
        }
    }

    /**
     * For a BitmapDrawable the drawable's own Bitmap instance is returned, not a copy. Any other
     * drawable is drawn at its intrinsic size through its current bounds. A drawable with no
     * intrinsic size, such as a ColorDrawable reporting -1, makes createBitmap throw, and a null
     * drawable throws NullPointerException.
     */
    public static Bitmap getBitmapFromImageView(ImageView imageView) {
        Bitmap bitmap;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) (imageView.getDrawable())).getBitmap();
        } else {
            Drawable drawable = imageView.getDrawable();
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Draws an opaque circle, then draws the bitmap with SRC_IN so it survives only where the
     * circle is. The radius is half the width, so on a 200x100 bitmap the circle runs past the top
     * and bottom and only its middle band is kept.
     */
    public static Bitmap makeCircleBitmap(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        int halfWidth = bitmap.getWidth() / 2;
        int halfHeight = bitmap.getHeight() / 2;

        canvas.drawCircle(halfWidth, halfHeight, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * The SRC_IN colour filter replaces every pixel's colour with color while keeping the source
     * alpha as the shape, and paint alpha (0 to 255) scales the result further.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color, int alpha) {
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    /**
     * Returns an 8x8 bitmap filled with the top-left pixel's RGB, ignoring that pixel's alpha.
     * alpha is a 0 to 1 fraction, truncated after scaling, so 0.5 gives 127.
     */
    public static Bitmap createBackgroudFilledBitmapFromLeftTopPixel(float alpha, Bitmap bitmap) {
        int color = bitmap.getPixel(0, 0);
        Bitmap result = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawARGB((int)(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
        return result;
    }

}
