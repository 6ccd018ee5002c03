/*
 * Adds a pull-to-refresh gesture to a RecyclerView by registering itself as an item touch listener
 * that watches touch events but never consumes them. A pull starts only when the first item is
 * fully visible. While dragging, the finger's travel beyond a threshold sets the height of an
 * external header container, capped at a maximum. Reaching the cap fires a ready callback and
 * dropping back below it fires an unready one; lifting the finger either fires a release callback
 * or animates the header closed. New pulls are ignored during the collapse animation and while the
 * caller marks an update in progress.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class PullDownRecyclerView extends RecyclerView implements RecyclerView.OnItemTouchListener {
    private MainActivity mActivity;

    /**
     * True from the start of a pull until it ends by up, cancel or outside.
     */
    private boolean mIsPoolingDown = false;
    /**
     * True while the header sits at its maximum height; it decides whether lifting the finger
     * counts as a release.
     */
    private boolean mIsReadyToUpdate = false;

    private int mPoolDownStartY = 0;

    private int mThreshold = 0;
    private int mMaxContainerSize = 0;


    private boolean mIsAnimationPlaying = false;
    private ViewGroup mPullDownContainer = null;
    private Runnable mOnStartPullHandler = null;
    private Runnable mOnReadyPullHandler = null;
    private Runnable mOnUnreadyHandler = null;
    private Runnable mOnReleasePullHandler = null;

    private boolean mIsUpdateTaskInProgress = false;

    public PullDownRecyclerView(Context context) {
        super(context);
    }

    public PullDownRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullDownRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before any touch arrives, since it registers the listener and supplies the
     * container the touch code resizes; the layout manager must be a LinearLayoutManager, because
     * the touch code casts to it.
     */
    public void initPullDownRecyclerView(final MainActivity activity,final int threshold,int maxContainerSize,ViewGroup pullDownContainer, Runnable onStartPullHandler,Runnable onReadyPullHandler,Runnable onReleasePullHandler,Runnable onUnreadyHandler) {
        mThreshold = threshold;
        mMaxContainerSize = maxContainerSize;
        mPullDownContainer = pullDownContainer;
        mOnReadyPullHandler = onReadyPullHandler;
        mOnReleasePullHandler = onReleasePullHandler;
        mOnStartPullHandler = onStartPullHandler;
        mOnUnreadyHandler = onUnreadyHandler;
        mActivity = activity;

        this.addOnItemTouchListener(this);
    }

    public void onDestroy() {
        mOnStartPullHandler = null;
        mOnReadyPullHandler = null;
        mOnUnreadyHandler = null;
        mOnReleasePullHandler = null;
        mPullDownContainer = null;
        mActivity = null;
    }


    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        handleRecyclerViewTouchEvent(e);
        // Returning false lets the list keep scrolling normally while this class only observes.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {}

    private void handleRecyclerViewTouchEvent(MotionEvent e) {

        // Computed for every event so that DOWN and the first MOVE of a pull can tell whether the
        // list is at its top.
        final int topItemPosition = ((LinearLayoutManager) PullDownRecyclerView.this.getLayoutManager()).findFirstCompletelyVisibleItemPosition();

        // All touches are ignored while the collapse animation runs, including an up or cancel
        // that arrives during it.
        if (mIsAnimationPlaying)
            return;

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            if (mIsPoolingDown) {

                // Worked example with start 100, threshold 50 and max 200: a raw Y of 300 gives
                // height 150, a header that is open but not ready.
                int height = (int) ((int)e.getRawY() - mPoolDownStartY - mThreshold);

                if (height > 0) {
                    // At raw Y 400 the height would be 250, so the start moves down by the 50
                    // excess to 150; moving back to 390 then drops the height to 190 at once and
                    // fires unready. The ready handler runs on every move at the cap, not only on
                    // the first.
                    if (height >= mMaxContainerSize) {

                        mPoolDownStartY += height - mMaxContainerSize;
                        height = mMaxContainerSize;

                        mIsReadyToUpdate = true;
                        if (mOnReadyPullHandler != null) {
                            MiscUtils.log("pull down mOnReadyPullHandler.run();", false);
                            mOnReadyPullHandler.run();
                        }
                    } else {
                        if (mIsReadyToUpdate) {
                            mIsReadyToUpdate = false;
                            if (mOnUnreadyHandler != null) {
                                MiscUtils.log("pull down mOnUnreadyHandler.run();", false);
                                mOnUnreadyHandler.run();
                            }
                        }
                    }
                    mPullDownContainer.getLayoutParams().height = height;
                } else {
                    mPullDownContainer.getLayoutParams().height = 0;
                }

                mPullDownContainer.requestLayout();

            } else {
                // A pull can also begin in the middle of a gesture, once scrolling brings the
                // first item fully into view.
                startPullDownHandling(topItemPosition, e);
            }
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            startPullDownHandling(topItemPosition, e);

            MiscUtils.log("pull down startPullDownHandling/DOWN", false);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (mIsPoolingDown) {
                mIsPoolingDown = false;
                // On release at the cap the header stays at full height, and the release handler
                // deals with it.
                if (mIsReadyToUpdate) {
                    mIsReadyToUpdate = false;
                    if (mOnReleasePullHandler != null) {
                        mOnReleasePullHandler.run();
                    }
                } else {
                    collapsePullDownHeader();
                }
            }
        } else if (e.getAction() == MotionEvent.ACTION_CANCEL ||
                e.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (mIsPoolingDown) {
                mIsPoolingDown = false;
                mIsReadyToUpdate = false;
                MiscUtils.log("pull down collapsePullDownHeader", false);
                collapsePullDownHeader();
            }
        }
    }

    public void collapsePullDownHeader() {
        final int currentSize = mPullDownContainer.getLayoutParams().height;
        // A closed header is not animated, so the flag stays clear and touches keep being handled.
        if (currentSize > 0) {
            mIsAnimationPlaying = true;
            // The fourth argument grows with how far the header is open: 100 px of a 200 px
            // maximum gives 1.0 and a fully open header gives 2.0. The listener clears the
            // animation flag when the animation ends.
            AnimationHelper.expandOrCollapseView(mPullDownContainer, currentSize,0, (float)(2*currentSize)/(float)mMaxContainerSize,pullDownAnimationListener);
        }
    }

    public void expandPullDownHeader() {
        mPullDownContainer.getLayoutParams().height = mMaxContainerSize;
        mPullDownContainer.requestLayout();
    }

    Animation.AnimationListener pullDownAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIsAnimationPlaying = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    };

    private void startPullDownHandling(final int topItemPosition, final MotionEvent e) {

        if (mIsUpdateTaskInProgress) {
            return;
        }

        if (topItemPosition == 0) {
            mIsPoolingDown = true;
            mIsReadyToUpdate = false;

            // Screen coordinates are used, so the measured distance does not depend on where the
            // list itself sits.
            mPoolDownStartY =  (int)e.getRawY() ;

            if (mOnStartPullHandler != null) {
                mOnStartPullHandler.run();
            }
        }
    }

    /**
     * While this is true no new pull can start, but a pull already under way continues.
     */
    public void setUpdateTaskInProgress(boolean updateTaskInProgress) {
        mIsUpdateTaskInProgress = updateTaskInProgress;
    }
}
