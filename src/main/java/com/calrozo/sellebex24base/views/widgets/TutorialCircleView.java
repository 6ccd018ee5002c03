/*
 * Fills the whole view with a color taken from the circleColor attribute (default transparent),
 * then erases an oval through that fill, leaving a see-through cutout. When the view is wider than
 * tall, the oval is a circle of the view's height, centered horizontally. Otherwise it spans the
 * full bounds, which is an ellipse unless width equals height.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calrozo.sellebex24base.R;

public class TutorialCircleView extends View {
    private RectF mRectF;
    private Paint mPaint;
    private Paint mTransparentPaint;
    private int mWidth;
    private int mHeight;

    public TutorialCircleView(Context context) {
        super(context);
        init(context,null);
    }

    public TutorialCircleView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context,attrs);
    }

    public TutorialCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        init(context,attrs);
    }

    public TutorialCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context,attrs, defStyleAttr, defStyleRes);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){
        mRectF = new RectF();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        // Stays transparent unless an XML attribute overrides it below.
        mPaint.setColor(Color.TRANSPARENT);
        mTransparentPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mTransparentPaint.setColor(Color.TRANSPARENT);
        mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR xfermode needs a software layer to punch through the background
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Only views inflated with attributes read circleColor; views created in code keep a
        // transparent fill.
        if(attrs!=null){
            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.CircleColorParams);
            int background = a.getColor(R.styleable.CircleColorParams_circleColor, Color.TRANSPARENT);
            a.recycle();
            mPaint.setColor(background);
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached here because onDraw builds the oval from these values.
        mWidth = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mPaint.getColor());
        int size;
        // Example: 300x200 gives size 200 and offset 50, so the rect is (50,0,250,200), a centered
        // circle.
        if(mWidth>mHeight){
            size = mHeight;
            float offset = (mWidth-size)/2.0f;
            float left = offset;
            float right = offset+size;
            float top = 0;
            float bottom = size;
            mRectF.set(left, top, right, bottom);
        }
        else{
            float left = 0;
            float right = mWidth;
            float top = 0;
            float bottom = mHeight;
            mRectF.set(left, top, right, bottom);
        }
        // CLEAR sets the pixels under the oval to transparent in the software layer, so whatever
        // lies behind the view shows through.
        canvas.drawOval(mRectF, mTransparentPaint);
    }
}
