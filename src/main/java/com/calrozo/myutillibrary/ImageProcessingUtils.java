/*
 * Pixel-level helpers for Android bitmaps: cropping and scaling regions onto canvases, a box blur,
 * trimming dark bands at top and bottom, building a top-to-bottom fade overlay for an ImageView,
 * and composing a blurred share frame. createBlurredBitmapForVideoShare shrinks the input to 48 by
 * 48 and runs blurBitmap on it, which calls getAverageColor for every pixel. It then optionally
 * scales the result up to the frame and draws the original as a centred square, with a watermark
 * on top. clearDarkLines1 runs detectBlackLinesCount once from each edge. All methods are static
 * and keep no state; makeAspect16To9, clearDarkLines1 and createBlurredBitmapForVideoShare return
 * new ARGB_8888 bitmaps, while copyImagePartForBlur and blurBitmap write into the bitmap passed
 * in, which must therefore be mutable.
 */
package com.calrozo.myutillibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.ImageView;

public class ImageProcessingUtils {

    /**
     * Takes the middle three fifths of the bottom fifth of initialBitmap and stretches it over the
     * whole of bitmapForBlur. For a 500 by 1000 source the rectangle is left 100, right 400, top
     * 800, bottom 1000. The cast is applied before the multiplication by 4, so the top edge is
     * always a multiple of 4.
     */
    public static void copyImagePartForBlur(Bitmap bitmapForBlur, Bitmap initialBitmap)
    {
        Canvas canvas = new Canvas(bitmapForBlur);

        Paint p = new Paint();

        Rect srcRect = new Rect();

        int srcLeft = (int) (initialBitmap.getWidth() / 5.0f);
        int srcRight = srcLeft * 4;
        int srcTop = (int) (initialBitmap.getHeight() / 5.0f)*4;
        int srcBottom = initialBitmap.getHeight();
        srcRect.set(srcLeft, srcTop, srcRight, srcBottom);

        int imgWidth = bitmapForBlur.getWidth();
        int imgHeight = bitmapForBlur.getHeight();
        Rect dstRect = new Rect(0, 0, imgWidth, imgHeight);

        canvas.drawBitmap(initialBitmap, srcRect, dstRect, p);
    }

    /**
     * Replaces each pixel with the mean of the 16 by 16 window around it, column by column. The
     * bitmap is changed in place, so earlier columns (and earlier rows of the current column)
     * already hold averaged values when they are read, and the blur accumulates along the scan
     * order. Each pixel costs about 256 getPixel calls, which is why
     * createBlurredBitmapForVideoShare runs this on a 48 by 48 bitmap.
     */
    public static void blurBitmap(Bitmap bitmap)
    {
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        for (int x = 0; x < imgWidth; x++)
        {
            for (int y = 0; y < imgHeight; y++)
            {
                bitmap.setPixel(x, y, getAverageColor(bitmap, x, y, 16));
            }
        }
    }

    /**
     * Averages red, green and blue over a square window: x and y run from cur minus nPoints/2 up
     * to but not including cur plus nPoints/2, so nPoints 16 gives a 16 by 16 window. Pixels
     * outside the bitmap are skipped, and the count only includes pixels actually read, so at
     * corner (0,0) with nPoints 16 the mean covers the 8 by 8 pixels from 0 to 7. An nPoints of 0
     * or 1 gives an empty range, so only the centre pixel is returned.
     */
    public static int getAverageColor(Bitmap bitmap, int curX, int curY, int nPoints)
    {
        int avgColor = bitmap.getPixel(curX, curY);
        int avgR = Color.red(avgColor);
        int avgG = Color.green(avgColor);
        int avgB = Color.blue(avgColor);
        int pointCount = 1;

        for (int x = curX - nPoints / 2; x < nPoints / 2 + curX; x++)
        {
            for (int y = curY - nPoints / 2; y < nPoints / 2 + curY; y++) {
                // the center pixel is already counted
                if (curX == x && curY == y)
                    continue;

                if (x < 0 || x >= bitmap.getWidth())
                    continue;

                if (y < 0 || y >= bitmap.getHeight())
                    continue;

                int color = bitmap.getPixel(x, y);

                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);

                avgR += r;
                avgG += g;
                avgB += b;
                pointCount++;
            }
        }

        // pointCount starts at 1 for the centre pixel, so the division is never by zero.
        avgR /= pointCount;
        avgG /= pointCount;
        avgB /= pointCount;

        // The result is always opaque; the alpha of the input pixels is dropped.
        return Color.argb(255, avgR, avgG, avgB);
    }

    /**
     * Crops rows equally from top and bottom to get a 16:9 picture of the same width. For 1920 by
     * 1440, newHeight is 1080 and cropHeight is 180, so roughly rows 180 to 1259 are kept. If the
     * source is already shorter than 16:9, cropHeight is clamped to 0 and the whole source is
     * stretched vertically into the taller target.
     */
    public static Bitmap makeAspect16To9(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int newHeight = (int)( (((float)width/16.f) * 9.f));
        int cropHeight = (height - newHeight)/2;

        if (cropHeight < 0) cropHeight = 0;

        Bitmap mutableBitmap = Bitmap.createBitmap(width, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawColor(0);
        Rect srcRect = new Rect();
        Rect dstRect = new Rect();

        srcRect.set(0, cropHeight, width-1, height-1 - cropHeight);
        dstRect.set(0, 0, width-1, newHeight-1);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        return mutableBitmap;
    }

    /**
     * Uses the smaller of the top and bottom dark band heights, so equal amounts are removed from
     * both edges; 40 dark rows on top and 30 at the bottom clears 30 at each. The result keeps the
     * original size: rows in the band are left transparent rather than cropped away.
     */
    public static Bitmap clearDarkLines1(Bitmap bitmap)
    {
        int blackLineCountFromTop = detectBlackLinesCount(bitmap, true);
        int blackLineCountFromBottom = detectBlackLinesCount(bitmap, false);
        int blackLineCount = Math.min(blackLineCountFromTop, blackLineCountFromBottom);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        // Colour 0 is fully transparent, which is what the cleared bands end up as.
        canvas.drawColor(0);

        Rect dstRect = new Rect();
        dstRect.set(0, blackLineCount, width-1, height-1 - blackLineCount);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The same rectangle is used as source and destination, so the kept rows are copied one to
        // one without scaling.
        canvas.drawBitmap(bitmap, dstRect, dstRect, paint);

        return mutableBitmap;
    }

    /**
     * Counts rows of near-black pixels from one edge. About 20 columns are sampled per row (every
     * width/20, or every column for widths under 20), and the scan ends at the first row where any
     * sample has a mean of red, green and blue above 16. The returned value is that row's index,
     * which equals the number of dark rows before it; if no row passes, 0 is returned, so an
     * all-dark image counts as having no band.
     */
    private static int detectBlackLinesCount(Bitmap bitmap, boolean isFromTop)
    {
        int step = Math.max(1, bitmap.getWidth()/20);
        int linesCount = 0;

        boolean isColorDetected = false;
        for (int lineNumber = 0; !isColorDetected && lineNumber < bitmap.getHeight(); lineNumber++)
        {
            for (int i = 0; i < bitmap.getWidth(); i += step)
            {
                int color;

                if (isFromTop)
                {
                    color = bitmap.getPixel(i, lineNumber);
                }
                else {
                    // Mirrors the row index so that lineNumber 0 is the bottom row.
                    color = bitmap.getPixel(i, bitmap.getHeight() - 1 - lineNumber);
                }

                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);

                int sum = (r + g + b)/3;

                if (sum > 16)
                {
                    isColorDetected = true;
                    // Later samples in the same row set the same value; the outer loop condition
                    // then stops after this row.
                    linesCount = lineNumber;
                }
            }
        }

        return linesCount;
    }

    /**
     * Builds an eight-stop vertical gradient in bgColor that runs from transparent at the top to
     * opaque at the bottom and sets it as the view's background; the alpha of bgColor itself is
     * ignored.
     */
    public static void setupGradientOverlay(int bgColor, ImageView gradientView)
    {
        int nSteps = 8;
        float k = 255f/64;
        int alpha[] = new int[nSteps];

        for(int i = 0; i < nSteps; i++)
        {
            // Quadratic ramp with k = 255/64: i from 0 to 6 gives 0, 3, 15, 35, 63, 99, 143, and
            // the last step is forced to 255 instead of the computed 195.
            alpha[i] = (int)(k*i*i);

            if (i == nSteps - 1)
                alpha[i] = 255;
        }

        alpha[0] = 0;

        float overlayPart = 1f;
        // With overlayPart 1 the array has exactly nSteps entries and the transparent-padding loop
        // below runs zero times; a value below 1 would lengthen the array and pad its start with
        // transparent stops.
        int requiredSteps = (int)(nSteps/overlayPart);
        int[] richPreviewColors = new int[requiredSteps];

        for (int i = 0; i < requiredSteps - nSteps; i++)
        {
            richPreviewColors[i] = 0;
        }
        for (int i = 0; i < nSteps; i++)
        {
            // The ramp is read in reverse: index 0 gets alpha 255 - 255 = 0 and index 7 gets 255 -
            // 0 = 255, so with TOP_BOTTOM the top is clear and the bottom solid.
            richPreviewColors[i + requiredSteps - nSteps] = Color.argb(255 - alpha[nSteps - i - 1], Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        }

        GradientDrawable gradientBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, richPreviewColors);
        gradientBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16)
        {
            gradientView.setBackgroundDrawable(gradientBackground);
        }
        else
        {
            gradientView.setBackground(gradientBackground);
        }
    }


    /**
     * Without addCover the 48 by 48 blurred bitmap is returned as is, and frameWidth, frameHeight
     * and watermark are not read.
     */
    public static Bitmap createBlurredBitmapForVideoShare(Bitmap initialBitmap, boolean addCover, int frameWidth, int frameHeight, Bitmap watermark)
    {
        Bitmap bitmapForBlur = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapForBlur);
        Paint p = new Paint();
        // Filtering smooths the downscale to 48 by 48; because the 16-pixel blur window is a third
        // of that width, the result is very soft.
        p.setFilterBitmap(true);
        canvas.drawBitmap(initialBitmap, new Rect(0, 0, initialBitmap.getWidth(), initialBitmap.getHeight()), new Rect(0, 0, bitmapForBlur.getWidth(), bitmapForBlur.getHeight()), p);
        blurBitmap(bitmapForBlur);

        if (addCover)
        {
            Bitmap finalBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            Canvas finalCanvas = new Canvas(finalBitmap);
            finalCanvas.drawBitmap(bitmapForBlur, new Rect(0, 0, bitmapForBlur.getWidth(), bitmapForBlur.getHeight()), new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight()), p);

            // The cover is a centred square whose side is a quarter of the frame height: for a
            // 1280 by 720 frame it is 180 pixels at x 550, y 270. The original is stretched into
            // that square whatever its aspect ratio.
            int coverSize = frameHeight / 4;
            int x = (finalBitmap.getWidth() - coverSize) / 2;
            int y = (finalBitmap.getHeight() - coverSize) / 2;

            finalCanvas.drawBitmap(initialBitmap,
                    new Rect(0, 0, initialBitmap.getWidth(), initialBitmap.getHeight()),
                    new Rect(x, y, x + coverSize, y + coverSize),
                    p
            );

            if (watermark != null) {
                // The watermark is 9.7% of the frame height tall, takes its width from its own
                // aspect ratio, and sits 7% of the frame height in from the right and bottom
                // edges; at a height of 720 that is about 70 pixels tall with 50 pixels of
                // padding.
                float watermarkHeight = frameHeight * 0.097f;
                float watermarkPaddings = frameHeight * 0.07f;
                float watermarkProportion = ((float)watermark.getWidth())/watermark.getHeight();
                float watermarkWidth = watermarkHeight * watermarkProportion;

                RectF watermarkRect = new RectF(frameWidth - watermarkWidth - watermarkPaddings, frameHeight - watermarkHeight - watermarkPaddings,
                        frameWidth - watermarkPaddings, frameHeight - watermarkPaddings);

                Rect initialWatermarkRect = new Rect(0, 0,  watermark.getWidth(), watermark.getHeight());

                finalCanvas.drawBitmap(watermark, initialWatermarkRect, watermarkRect, p);
            }

            return  finalBitmap;
        }

        return bitmapForBlur;
    }

    /**
     * Returns the bitmap a BitmapDrawable holds; any other drawable is rendered into a new bitmap
     * of its intrinsic size, which must be positive for createBitmap to succeed. With no drawable
     * set, the else branch throws a NullPointerException.
     */
    public static Bitmap getBitmapFromImageView(ImageView imageView)
    {
        Bitmap bitmap;

        if (imageView.getDrawable() instanceof BitmapDrawable)
        {
            bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        }
        else
        {
            Drawable d = imageView.getDrawable();
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(bitmap);
            d.draw(canvas);
        }

        return bitmap;
    }
}
