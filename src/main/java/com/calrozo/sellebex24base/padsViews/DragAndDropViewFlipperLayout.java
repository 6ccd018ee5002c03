/*
 * Lets the user drag a snapshot of a pad view over pads held in per-scene arrays and drop it on
 * the nearest pad, then reports the swap to a DragAndDropEventsListener. Callers run init,
 * setTableViews and setCurrentSceneIndex, then call startDrag from their own gesture handling.
 * onInterceptTouchEvent watches every touch without consuming it, moves an overlay ImageView with
 * the finger, and on release either animates the overlay and a snapshot of the target or simply
 * ends the drag. In single-scene mode, holding near a side edge asks the listener for a scene
 * change after a delay. A separate wobble mode rotates and shrinks every pad of scenes 0 and 1
 * until stopped.
 */
package com.calrozo.sellebex24base.padsViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrozo.sellebex24base.fragments.DragAndDropEventsListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*
ViewFlipper-like layout with drag and drop capabilities
 */
public class DragAndDropViewFlipperLayout extends FrameLayout {

    //controls VERBOSE log level
    private static final boolean ENABLE_DETAILED_LOG = false;

    /**
     * Full-size container that holds the two overlay images; they are placed inside it by their
     * top and left margins.
     */
    private FrameLayout mRootLayout;
    /**
     * mActiveView shows the snapshot that follows the finger; mSwappingView shows the drop
     * target's snapshot while it flies back to the dragged pad's start.
     */
    private ImageView mActiveView, mSwappingView;
    private Bitmap mActiveBitmap = null, mSwappingBitmap = null;
    private boolean mIsDragging = false, mIsAnimationPlaying = false;
    /**
     * The anchor is the raw screen touch point recorded just before the drag starts; the initial
     * coords are the dragged pad's position relative to this layout when the drag began.
     */
    private float mAnchorX = -1f, mAnchorY = -1f, mInitialCoordX, mInitialCoordY;
    private DragAndDropEventsListener mListener;
    /**
     * One View array per scene; entries may be null and are skipped everywhere. The wobble methods
     * read indices 0 and 1, so at least two scenes must be set before they run.
     */
    private ArrayList<View[]> mViewArray;
    /**
     * mInitialSceneIndex keeps the scene the drag began in, so a drop after a scene change can be
     * told apart from one in the same scene.
     */
    private int mCurrentSceneIndex = 0, mInitialSceneIndex = 0;
    View mCurrentView = null;
    private Handler mHandler;
    /**
     * mIsEdgeDetect stops a second delayed scene-change task from being posted while one is
     * pending. mIsSceneTransition is set from outside to make a release end the drag without a
     * swap.
     */
    private boolean mIsEdgeDetect = false, mIsSceneTransition = false;
    private List<AnimatorSet> mWobbleAnimators = new LinkedList<>();
    /**
     * mLayoutCompleted is cleared by startDrag and set again by the global layout listener, so a
     * release is only treated as a drop once a layout pass has happened during this drag.
     */
    private boolean mIsWobbleAnimationPlaying = false, mIsDoubleScenes = false, mLayoutCompleted = false;
    /**
     * In duplicate mode the original pad stays visible and the target does not fly back.
     */
    private boolean mIsDuplicateMode = false;

    public DragAndDropViewFlipperLayout(Context context) {
        super(context);
    }

    public DragAndDropViewFlipperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropViewFlipperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    /**
     * Must run before any other method, since it creates the overlays and the Handler they rely
     * on. mSwappingView is added after mActiveView, so it draws on top of it; it starts visible
     * but holds no image until a drop.
     */
    public void init(Context context, DragAndDropEventsListener listener, boolean isDoubleScenes) {
        mIsDoubleScenes = isDoubleScenes;
        mListener = listener;
        mRootLayout = new FrameLayout(context);
        mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mRootLayout);
        mActiveView = new ImageView(context);
        mActiveView.setBackgroundColor(Color.TRANSPARENT);
        mSwappingView = new ImageView(context);
        mSwappingView.setBackgroundColor(Color.TRANSPARENT);
        mRootLayout.addView(mActiveView);
        mRootLayout.addView(mSwappingView);
        mActiveView.setVisibility(View.GONE);

        mHandler = new Handler();

        ViewTreeObserver vto = this.getViewTreeObserver();
        // The listener stays registered for the life of the view and fires after every layout
        // pass, including the ones caused by moving the overlay.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mLayoutCompleted = true;
            }
        });
    }

    public void setTableViews(ArrayList<View[]> viewArray) {
        mViewArray = viewArray;
    }

    public void setCurrentSceneIndex(int currentScene) {
        mCurrentSceneIndex = currentScene;
    }

    // Starts dragging and drop for 'view'
    public void startDrag(View view, boolean duplicate) {
        // A second startDrag during an active drag is ignored, so the first dragged view and its
        // saved position are kept.
        if (mIsDragging) {
            return;
        }

        log("Starting to drag. IsDuplicateMode? " + duplicate);
        mIsDuplicateMode = duplicate;

        mLayoutCompleted = false;

        recycleBitmaps();
        mInitialSceneIndex = mCurrentSceneIndex;
        // Translations left over from the previous drop animation are cleared, because positioning
        // during a drag uses margins only.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mActiveView.setTranslationX(0);
            mActiveView.setTranslationY(0);
            mSwappingView.setTranslationX(0);
            mSwappingView.setTranslationY(0);
        }
        // The overlays are sized to the dragged view first, so the snapshot shows at its natural
        // size.
        mActiveView.getLayoutParams().width = view.getWidth();
        mActiveView.getLayoutParams().height = view.getHeight();
        mSwappingView.getLayoutParams().width = view.getWidth();
        mSwappingView.getLayoutParams().height = view.getHeight();
        // Bitmap.createBitmap throws if the view's width or height is zero, so the view must
        // already be laid out.
        mActiveBitmap = getBitmapFromView(view);
        mActiveView.setImageBitmap(mActiveBitmap);
        mActiveView.setVisibility(View.VISIBLE);
        mActiveView.setClickable(true);
        if (!duplicate) {
            view.setVisibility(View.INVISIBLE);
        }
        mCurrentView = view;
        mIsDragging = true;

        // The overlay starts exactly over the original pad, and that position becomes the base for
        // the finger's movement.
        int[] viewCoords = getViewLocation(view);
        setInnerViewPosition(mActiveView, viewCoords[0], viewCoords[1]);
        log("Current view position on screen X = " + viewCoords[0] + ", Y = " + viewCoords[1]);

        mInitialCoordX = viewCoords[0];
        mInitialCoordY = viewCoords[1];
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap at four bytes per pixel, so a 200 by 100 pad
     * takes 80,000 bytes.
     */
    private Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        return bitmap;
    }

    /**
     * Clears pending callbacks and drops the references; the Handler is then null, so any later
     * touch handling or drag needs init again.
     */
    public void recycle() {
        recycleBitmaps();
        cancelEdgeDetectAsync();
        mActiveView = null;
        mCurrentView = null;
        mSwappingView = null;
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    /**
     * Called for every intercepted event. Outside a drag it only keeps updating the anchor, so the
     * anchor ends up at the last touch seen before startDrag.
     */
    private void onTouch(MotionEvent event) {
        if (!mIsDragging) {
            setAnchorPoint(event.getRawX(), event.getRawY());
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The overlay moves by the finger's offset from the anchor: if the anchor was raw x
            // 300, the pad started at x 120 and the finger is now at 360, the overlay goes to x
            // 180.
            setInnerViewPosition(mActiveView, event.getRawX() - mAnchorX + mInitialCoordX,
                    event.getRawY() - mAnchorY + mInitialCoordY);

            if (!mIsDoubleScenes) {
                // With width 1000, a finger right of 850 on scene 0, or left of 150 on scene 1,
                // arms the edge timer; moving back out of those bands cancels it.
                if ((event.getRawX() > getWidth() * 0.85f && mCurrentSceneIndex == 0) ||
                        (event.getRawX() < getWidth() * (1f - 0.85f) && mCurrentSceneIndex == 1)) {

                    if (!mIsEdgeDetect) {
                        mIsEdgeDetect = true;
                        MiscUtils.log("DnD startEdgeDetectTask", false);
                        startEdgeDetectTask();
                    }
                } else {
                    cancelEdgeDetectAsync();
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            MiscUtils.log("DnD cancelEdgeDetectAsync/UP/CANCEL", false);
            // In double-scene mode no edge timer is posted, so there is nothing to cancel.
            if(!mIsDoubleScenes) {
                cancelEdgeDetectAsync();
            }
            //if we are in scene transition now
            if (mIsSceneTransition) {
                MiscUtils.log("DnD endDragAndDrop/mIsSceneTransition", false);
                endDragAndDrop();
                return;
            }

            //layout pass has not completed yet, so the drag is ended without swapping
            if (!mLayoutCompleted) {
                endDragAndDrop();
                return;
            }

            // From Honeycomb on, the drop is animated; older devices swap straight away without
            // animation.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                MiscUtils.log("DnD startSwapAnimations", false);
                startSwapAnimations();
            } else {
                View nearestView = findNearestView();
                // Dropping nearest to the dragged pad itself counts as no move.
                if (nearestView == mCurrentView) {
                    endDragAndDrop();
                    MiscUtils.log("DnD endDragAndDrop/view == mCurrentView", false);
                } else {
                    MiscUtils.log("DnD swapViews", false);
                    swapViews(nearestView);
                }
            }
        }
    }

    /**
     * After 1200 ms with the finger still in the edge band, the listener is asked to change
     * scenes. The flag is then cleared, so holding longer arms another request on the next move
     * event.
     */
    private void startEdgeDetectTask() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                MiscUtils.log("DnD onSceneChangeRequested", false);
                mListener.onSceneChangeRequested();
                mIsEdgeDetect = false;
            }
        };
        mHandler.postDelayed(runnable, 1200);
    }

    private void cancelEdgeDetectAsync() {
        // Removes every callback on this Handler; only edge tasks are posted to it, so this only
        // cancels a pending scene-change request.
        mHandler.removeCallbacksAndMessages(null);
        mIsEdgeDetect = false;
    }

    public void setIsSceneTransition(boolean isSceneTransition) {
        mIsSceneTransition = isSceneTransition;
    }



    /**
     * Positions a child of mRootLayout by its top and left margins; the float coordinates are
     * truncated to whole pixels.
     */
    private void setInnerViewPosition(View innerView, float coordX, float coortY) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) innerView.getLayoutParams();
        params.setMargins((int) coordX, (int) coortY, 0, 0);
        innerView.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mIsAnimationPlaying) {
            onTouch(event);
        }
        // Returning false lets the children keep receiving every touch; this layout only observes.
        // While a drop animation runs, events are not passed on, so the drag cannot move or end
        // twice.
        return false;
    }

    public void setAnchorPoint(float coordX, float coordY) {
        mAnchorX = coordX;
        mAnchorY = coordY;
    }

    // Returns the view whose position is closest to the dragged view
    private View findNearestView() {
        // The search compares top-left corners only, by straight-line distance. A tie keeps the
        // first view found, and if every entry is null the result is the first slot of the current
        // scene.
        View[] currentViewArray = mViewArray.get(mCurrentSceneIndex);
        View nearestView = currentViewArray[0];
        int[] activeViewCoordsOnScreen = getViewLocation(mActiveView);
        float minDistance = Float.MAX_VALUE;

        // In double-scene mode both scene 0 and scene 1 are searched, since both are on screen
        // together.
        if (mIsDoubleScenes) {
            for (int i = 0; i < 2; i++) {
                View[] viewSet = mViewArray.get(i);
                for (View view : viewSet) {
                    if (view == null) {
                        continue;
                    }
                    int[] viewLocation = getViewLocation(view);
                    float distance = (float) Math.sqrt(Math.pow(viewLocation[0] - activeViewCoordsOnScreen[0], 2) +
                            Math.pow(viewLocation[1] - activeViewCoordsOnScreen[1], 2));
                    if (distance < minDistance) {
                        minDistance = distance;
                        nearestView = view;
                    }
                }
            }
        } else {
            for (View view : currentViewArray) {
                if (view == null) {
                    continue;
                }
                int[] viewLocation = getViewLocation(view);
                float distance = (float) Math.sqrt(Math.pow(viewLocation[0] - activeViewCoordsOnScreen[0], 2) +
                        Math.pow(viewLocation[1] - activeViewCoordsOnScreen[1], 2));
                if (distance < minDistance) {
                    minDistance = distance;
                    nearestView = view;
                }
            }
        }
        return nearestView;
    }

    @TargetApi(11)
    private void startSwapAnimations() {
        // When the nearest pad is the dragged one, the drag ends with no animation and no swap.
        final View view = findNearestView();
        if (view == mCurrentView) {
            endDragAndDrop();
            return;
        }
        mSwappingBitmap = getBitmapFromView(view);
        mSwappingView.setImageBitmap(mSwappingBitmap);
        mSwappingView.setVisibility(View.VISIBLE);

        int[] viewCoordsOnScreen = getViewLocation(view);
        // Uses the same 0.98 factor as the wobble scale: for a 200 by 100 target, (int)(200 *
        // 0.02) / 2 = 2 and (int)(100 * 0.02) / 2 = 1, so the end point moves 2 px left and 1 px
        // up.
        float scalingFactor = 1f - 0.98f;
        viewCoordsOnScreen[0] -= (int) (view.getWidth() * scalingFactor) / 2;
        viewCoordsOnScreen[1] -= (int) (view.getHeight() * scalingFactor) / 2;

        // Resets translation of swap view so that animated view appears over original. It's a hack, I know =(
        setInnerViewPosition(mSwappingView, 0, 0);
        // After both margins are reset to 0, the animations place the overlays through translation
        // alone, measured from the layout's top-left corner.
        setInnerViewPosition(mActiveView, 0, 0);

        // The real target is hidden so that only its snapshot is seen moving; swapViews shows it
        // again.
        view.setVisibility(View.INVISIBLE);
        mIsAnimationPlaying = true;

        // Creating animations
        int[] activeViewCoordsOnScreen = getViewLocation(mActiveView);
        AnimatorSet currentViewAnimators = createTranslationAnimations(mActiveView, activeViewCoordsOnScreen[0],
                activeViewCoordsOnScreen[1], viewCoordsOnScreen[0], viewCoordsOnScreen[1]);

        currentViewAnimators.setInterpolator(new AccelerateDecelerateInterpolator());
        currentViewAnimators.setDuration(250);

        //if scene not changed and no duplicate mode
        if (mInitialSceneIndex == mCurrentSceneIndex && !mIsDuplicateMode) {
            AnimatorSet swappingViewAnimators = createTranslationAnimations(mSwappingView, viewCoordsOnScreen[0],
                    viewCoordsOnScreen[1], mInitialCoordX, mInitialCoordY);

            swappingViewAnimators.setInterpolator(new AccelerateDecelerateInterpolator());
            swappingViewAnimators.setDuration(350);

            swappingViewAnimators.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onAnimationEndHandler(view);
                }
            });
            swappingViewAnimators.start();
        } else { //if scene was changed or duplicate mode
            // Otherwise there is no old place to fill, so the snapshot is hidden and the swap
            // fires when the active overlay lands.
            mSwappingView.setVisibility(View.INVISIBLE);


            currentViewAnimators.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onAnimationEndHandler(view);
                }
            });
        }
        currentViewAnimators.start();
    }

    /**
     * Swaps first and then re-enables touch handling, so no drag can begin or end while the
     * listener updates the pads.
     */
    private void onAnimationEndHandler(View actualView) {
        swapViews(actualView);
        mIsAnimationPlaying = false;
    }

    /**
     * Ends dragging.
     */
    public void endDragAndDrop() {
        // Safe to call repeatedly; only the first call after a drag hides the overlays and shows
        // the original pad again.
        if (!mIsDragging) {
            return;
        }
        mIsDragging = false;
        mActiveView.setVisibility(View.INVISIBLE);
        mSwappingView.setVisibility(View.INVISIBLE);
        mCurrentView.setVisibility(View.VISIBLE);
    }

    @TargetApi(11)
    private AnimatorSet createTranslationAnimations(View view, float startX, float startY, float endX, float endY) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animationX = ObjectAnimator.ofFloat(view, "translationX", startX, endX);
        ObjectAnimator animationY = ObjectAnimator.ofFloat(view, "translationY", startY, endY);
        animatorSet.playTogether(animationX, animationY);
        return animatorSet;
    }

    @TargetApi(11)
    private void animateWobble(final View view) {
        ObjectAnimator wobbleObjectAnimator = createBaseWobble(view);
        wobbleObjectAnimator.setFloatValues(-1.5f, 1.5f);
        AnimatorSet animatorSet = addScaleAnimations(wobbleObjectAnimator, view);
        animatorSet.start();
        // Kept so that stopWobble can cancel every running set.
        mWobbleAnimators.add(animatorSet);
    }

    @TargetApi(11)
    private void animateWobbleInverse(final View view) {
        ObjectAnimator wobbleObjectAnimator = createBaseWobble(view);
        wobbleObjectAnimator.setFloatValues(1.5f, -1.5f);
        AnimatorSet animatorSet = addScaleAnimations(wobbleObjectAnimator, view);
        animatorSet.start();
        mWobbleAnimators.add(animatorSet);
    }

    @TargetApi(11)
    private ObjectAnimator createBaseWobble(final View view) {
        // On Android 5.0 and later the view is rendered into a software layer while wobbling
        if (!isPreLollipop()) {
            // Before the wobble runs, views on API 21 and later move to a software layer; the end
            // listener puts them back to no layer.
            view.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        ObjectAnimator wobbleAnimator = new ObjectAnimator();
        wobbleAnimator.setDuration(100);
        // Each 100 ms swing reverses and repeats forever, so the rotation only stops when the
        // animator is cancelled.
        wobbleAnimator.setRepeatMode(ValueAnimator.REVERSE);
        wobbleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        wobbleAnimator.setPropertyName("rotation");
        wobbleAnimator.setTarget(view);
        wobbleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setLayerType(LAYER_TYPE_NONE, null);
            }
        });
        return wobbleAnimator;
    }

    @TargetApi(11)
    private AnimatorSet addScaleAnimations(ObjectAnimator wobbleObjectAnimator, View view) {
        // The shrink to 0.98 runs once over 140 ms while the rotation keeps repeating in the same
        // set.
        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(view, "scaleX", 1, 0.98f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(view, "scaleY", 1, 0.98f);
        AnimatorSet wobbleAnimator = new AnimatorSet();
        scaleInX.setDuration(140);
        scaleInY.setDuration(140);
        wobbleAnimator.playTogether(wobbleObjectAnimator, scaleInX, scaleInY);
        return wobbleAnimator;
    }

    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < 21;
    }


    public void startWobbleAnimation() {
        for (int i = 0; i < 2; i++) {
            View[] viewSet = mViewArray.get(i);
            for (int j = 0; j < viewSet.length; j++) {
                View view = viewSet[j];
                if (view != null) {
                    // Even and odd slots swing in opposite phases, so neighbouring pads rotate
                    // against each other.
                    if (j % 2 == 0) {
                        animateWobble(view);
                    } else {
                        animateWobbleInverse(view);
                    }
                }
            }
        }
        mIsWobbleAnimationPlaying = true;
    }

    public void stopWobble(boolean resetRotation) {
        // Returns at once unless startWobbleAnimation has run, so repeated calls are harmless.
        if (!mIsWobbleAnimationPlaying) {
            return;
        }
        for (Animator animator : mWobbleAnimators) {
            animator.cancel();
        }
        mWobbleAnimators.clear();
        for (int i = 0; i < 2; i++) {
            View[] viewSet = mViewArray.get(i);
            for (int j = 0; j < viewSet.length; j++) {
                View view = viewSet[j];
                if (view != null) {
                    // When resetRotation is false, each view keeps whatever angle it had when its
                    // animator was cancelled.
                    if (resetRotation) {
                        view.setRotation(0);
                    }
                    // Runs the shrink in reverse, from 0.98 back to 1 over the same 140 ms; these
                    // sets are not tracked and simply finish.
                    ObjectAnimator scaleInX = ObjectAnimator.ofFloat(view, "scaleX", 0.98f, 1);
                    ObjectAnimator scaleInY = ObjectAnimator.ofFloat(view, "scaleY", 0.98f, 1);
                    AnimatorSet scaleInAnimator = new AnimatorSet();
                    scaleInX.setDuration(140);
                    scaleInY.setDuration(140);
                    scaleInAnimator.playTogether(scaleInX, scaleInY);
                    scaleInAnimator.start();
                }
            }
        }
        mIsWobbleAnimationPlaying = false;
    }

    private void swapViews(View view) {
        // The listener gets the dragged pad first and the drop target second; the final false
        // argument is the same on every call from this class.
        mListener.onSwapPads(mCurrentView, view, false);
        // Makes the target visible again after startSwapAnimations hid it; endDragAndDrop then
        // shows the dragged pad and hides both overlays.
        view.setVisibility(View.VISIBLE);
        endDragAndDrop();
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    /**
     * Return coordinates of view with relative to FrameLayout component (this)
     * @param view view to locate
     * @return array, where
     * index 0 = relative x coord of view (in pixels)
     * index 1 = relative y coord of view (in pixels)
     */
    private int[] getViewLocation(View view) {
        int[] viewCoords = new int[2];
        int[] parentCoords = new int[2];
        this.getLocationOnScreen(parentCoords);
        view.getLocationOnScreen(viewCoords);
        // Subtracting this layout's screen position turns screen coordinates into coordinates
        // local to it, the same frame that the overlay margins use.
        viewCoords[0] -= parentCoords[0];
        viewCoords[1] -= parentCoords[1];
        return viewCoords;
    }

    private void recycleBitmaps() {
        // Bitmaps are not recycled here
    }

    private void log(String message) {
        // The constant is false, so these verbose messages are compiled out unless it is changed.
        if (ENABLE_DETAILED_LOG) {
            Log.v("DND_LAYOUT", message);
        }
    }
}
