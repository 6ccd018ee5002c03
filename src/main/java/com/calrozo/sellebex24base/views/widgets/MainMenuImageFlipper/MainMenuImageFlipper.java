/*
 * Shows a banner of two stacked ImageViews. On every changeImage after the first, the previous
 * bitmap moves to the back view and slides out while the new one slides in on the front view over
 * 400 ms. The direction follows the last swipe. The first changeImage installs a click listener
 * that opens the current item's link and a swipe listener that reports swipes to the activity's
 * image flipper worker; both use mActivity from setActivity. The banner's height follows its width
 * at a fixed 800:324 ratio.
 */
package com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class MainMenuImageFlipper extends FrameLayout {

    MainActivity mActivity;
    private ImageView mCurrentView;
    private ImageView mLastView;
    private Bitmap mCurrentBitmap = null;
    private Bitmap mLastBitmap = null;
    /**
     * True stands for a right-to-left swipe and is also the default. It is reset to true after
     * each change, so only a right swipe reverses the next animation.
     */
    private boolean mLastSwipeDirectionRightToLeft = true;

    public MainMenuImageFlipper(Context context) {
        super(context);
        init();
    }

    public MainMenuImageFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainMenuImageFlipper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.main_menu_image_flipper, this);
        mCurrentView = (ImageView) findViewById(R.id.main_menu_image_flipper_current_image);
        mLastView = (ImageView) findViewById(R.id.main_menu_image_flipper_last_image);
    }

    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }

    private void animateCurrentView(boolean toLeft) {
        // Example, toLeft false and width 1080: the front view starts at margin +1080, just off
        // the right edge, and reaches 0 as interpolatedTime goes from 0 to 1, passing 540 halfway.
        // The right margin mirrors the left so the view keeps its full width while shifted.
        final int origLeftMargin = (toLeft) ? -getMeasuredWidth() : getMeasuredWidth();

        // Setup layout
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentView.getLayoutParams();
        params.setMargins(origLeftMargin, 0, -origLeftMargin, 0);
        mCurrentView.requestLayout();

        Animation translateAnimation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // The null check lets animation frames still running after recycle() skip the
                // views that it nulled.
                if(mCurrentView != null) {
                    // Get layout
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentView.getLayoutParams();
                    // Set margins
                    params.setMargins((int) (origLeftMargin * (1 - interpolatedTime)), 0, (int)-(origLeftMargin * (1 - interpolatedTime)), 0);
                    mCurrentView.requestLayout();
                }
            }
        };
        translateAnimation.setDuration(400);
        mCurrentView.startAnimation(translateAnimation);
        // The back view animates at the same moment in the opposite sense, so both images move
        // together.
        animateLastView(toLeft);
    }

    /**
     * Cancels both slides and restores zero margins so the two views sit aligned.
     */
    public void resetAnimation() {
        mCurrentView.clearAnimation();
        mLastView.clearAnimation();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCurrentView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);

        params = (FrameLayout.LayoutParams) mLastView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);

        mCurrentView.requestLayout();
        mLastView.requestLayout();
    }

    private void animateLastView(boolean toLeft) {

        // For toLeft false and width 1080, the back view moves from 0 to -1080, off the left edge,
        // while the front view arrives from the right.
        final int origLeftMargin = (toLeft) ? getMeasuredWidth() : -getMeasuredWidth();

        // Setup layout
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLastView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        mLastView.requestLayout();

        Animation translateAnimation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if(mLastView != null) {
                    // Get layout
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLastView.getLayoutParams();
                    // Set margins
                    params.setMargins((int) (origLeftMargin * (interpolatedTime)), 0, (int)-(origLeftMargin * (interpolatedTime)), 0);
                    mLastView.requestLayout();
                }
            }
        };
        translateAnimation.setDuration(400);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mLastView.startAnimation(translateAnimation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Height comes only from the width at 800:324, and the parent's height is not used. For
        // example, width 1080 gives 437.
        float imageAspect = 800f / 324f;

        int usedHeight = (int) (width / imageAspect);

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(usedHeight, MeasureSpec.EXACTLY));
    }

    public void changeImage(Bitmap bitmap) {
        // The old front bitmap goes to the back view first so it stays visible beneath the
        // incoming image.
        if(mCurrentBitmap != null) {
            mLastBitmap = mCurrentBitmap;
            mLastView.setImageBitmap(mLastBitmap);
            mCurrentBitmap = bitmap;
            mCurrentView.setImageBitmap(bitmap);
            // A left swipe leaves the flag true, which gives toLeft false, so the new image enters
            // from the right.
            animateCurrentView(!mLastSwipeDirectionRightToLeft);

            mLastSwipeDirectionRightToLeft = true;
        } else {
            // First call: there is no previous image to animate. Listeners are installed only
            // here, because later calls take the other branch.
            mCurrentBitmap = bitmap;
            mCurrentView.setImageBitmap(bitmap);
            setOnClickListener(onClickListener);
            setOnTouchListener(new OnSwipeTouchListener(mActivity) {
                public boolean onSwipeTop() {
                    return true;
                }

                // No animation starts here; changeImage reads the flag when the next bitmap
                // arrives.
                public boolean onSwipeRight() {
                    mLastSwipeDirectionRightToLeft = false;
                    mActivity.getMainMenuImageFlipperWorker().onSwipe(false);
                    return true;
                }

                public boolean onSwipeLeft() {
                    mLastSwipeDirectionRightToLeft = true;
                    mActivity.getMainMenuImageFlipperWorker().onSwipe(true);
                    return true;
                }

                public boolean onSwipeBottom() {
                    return true;
                }
            });
        }
    }

    // Clears animations and drops references to the views and the activity
    public void recycle() {
        if(mLastView != null) {
            mLastView.clearAnimation();
            mLastView = null;
        }
        mCurrentView = null;
        mLastView = null;
        mActivity = null;
    }

    /**
     * Logs the open under the current item's name, then opens its link with an ACTION_VIEW intent.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String adLink = mActivity.getMainMenuImageFlipperWorker().getCurrentItemLink();
            String adName = mActivity.getMainMenuImageFlipperWorker().getCurrentItemName();
            GoogleAnalyticsUtil.trackOpenAd(mActivity, adName);
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)));
        }
    };

    public int getManualWidth() {
        return MiscUtils.getScreenWidthInPixels(mActivity);
    }

    public int getManualHeight() {
        // Uses the same 800:324 ratio as onMeasure but is based on the full screen width. For
        // example, 1440 pixels gives 583.
        return (int) (MiscUtils.getScreenWidthInPixels(mActivity) / 800f * 324f);
    }
}
