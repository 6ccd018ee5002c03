/*
 * Runs drag-and-drop over a set of views split into two scenes, which are indexed 0 and 1 in
 * mViewArray. startDrag snapshots the chosen view into a bitmap, shows it in an overlay ImageView
 * and starts every view wobbling. Intercepted touch events move the overlay, though none is
 * consumed. Holding the finger near the side edge for 1.2 s asks the listener to change scene. On
 * release, the overlay either animates onto the nearest view and the listener is asked to swap the
 * two, or the original view is simply restored. init must run before startDrag, and mViewArray
 * needs at least two entries because the wobble loops always read indices 0 and 1.
 */
package com.calrozo.sellebex24base.views.widgets;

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
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.calrozo.sellebex24base.fragments.DragAndDropEventsListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DragAndDropViewFlipperLayout extends FrameLayout {

	// views grid
	private ArrayList<View[]> mViewArray;
	private int mTableRows = -1;
	private int mTableCols = -1;

	// for dnd
	private FrameLayout mRootLayout;
	private ViewFlipper mChildViewFlipper;
	/**
	 * Overlay showing the dragged view's snapshot; it follows the finger through its layout
	 * margins.
	 */
	private ImageView mActiveView;
	/**
	 * Overlay holding a snapshot of the drop target, which animates back to where the drag
	 * started.
	 */
	private ImageView mSwappingView;
	private Bitmap mActiveBitmap = null;
	private Bitmap mSwappingBitmap = null;
	/**
	 * Screen position of the dragged view when the drag began; it is the base for every move and
	 * the destination of the swap-back animation.
	 */
	private float mInitialCoordX;
	private float mInitialCoordY;
	/**
	 * Raw touch point recorded while not dragging, so the last touch before startDrag becomes the
	 * grab point.
	 */
	private float mAnchorX;
	private float mAnchorY;
	/**
	 * Subtracted from every y in setInnerViewPosition to turn screen coordinates into this
	 * layout's margin coordinates.
	 */
	private int mPositionShiftY;
	private boolean mIsDragging = false;
	/**
	 * While true, onInterceptTouchEvent ignores touches, so a drop cannot be handled twice during
	 * the swap animation.
	 */
	private boolean mIsAnimationPlaying = false;
	private int mCurrentSceneIndex = 0;
	/**
	 * Scene in which the drag started; startSwapAnimations only animates the target back when the
	 * drop happens in this same scene.
	 */
	private int mInitialSceneIndex = 0;
	View mCurrentView = null;

	// interface
	private DragAndDropEventsListener mListener;

	// for automatic scenes transitions
	private boolean mIsEdgeDetect = false;
	/**
	 * Set from outside; a release while it is true ends the drag without any swap.
	 */
	private boolean mIsSceneTransition = false;
	private AsyncTask<Void, Void, Boolean> mEdgeDetectTask = null;

	// for wobble effect
	private List<AnimatorSet> mWobbleAnimators = new LinkedList<>();
	private boolean mIsWobbleAnimationPlaying = false;

	public DragAndDropViewFlipperLayout(Context context) {
		super(context);
	}
	
	public DragAndDropViewFlipperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DragAndDropViewFlipperLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
	}

	/**
	 * Builds a full-size root FrameLayout holding both overlays; mSwappingView is added last, so
	 * it draws above mActiveView.
	 */
	public void init(Context context, int positionShiftY, DragAndDropEventsListener listener){
		mListener = listener;

		// init layout
		mRootLayout = new FrameLayout(context);
		mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		addView(mRootLayout);

		// init dnd
		mActiveView = new ImageView(context);
		mActiveView.setBackgroundColor(Color.TRANSPARENT);
		mSwappingView = new ImageView(context);
		mSwappingView.setBackgroundColor(Color.TRANSPARENT);

		mRootLayout.addView(mActiveView);
		mRootLayout.addView(mSwappingView);
		// Only the active overlay is hidden here; the swapping overlay stays visible but has no
		// image until a swap.
		mActiveView.setVisibility(View.GONE);

		mPositionShiftY = positionShiftY;
	}

	public void setPositionShiftY(int positionShiftY){
		mPositionShiftY = positionShiftY;
	}

	public void setTableDimensions(int rows, int cols) {
		mTableRows = rows;
		mTableCols = cols;
	}

	public void setTableViews(ArrayList<View[]> array) {
		mViewArray = array;
	}

	public void setCurrentSceneIndex(int sceneIndex){
		mCurrentSceneIndex = sceneIndex;
	}

	/**
	 * Repeated calls during a drag are ignored; the view must already be laid out, because
	 * Bitmap.createBitmap rejects a width or height of zero.
	 */
	public void startDrag(View view) {

		if (!mIsDragging) {

			recycleBitmaps();

			mInitialSceneIndex = mCurrentSceneIndex;

			// reset translations to 0
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mActiveView.setTranslationX(0);
				mActiveView.setTranslationY(0);
				mSwappingView.setTranslationX(0);
				mSwappingView.setTranslationY(0);
			}

			mActiveView.getLayoutParams().width = view.getWidth();
			mActiveView.getLayoutParams().height = view.getHeight();

			mSwappingView.getLayoutParams().width = view.getWidth();
			mSwappingView.getLayoutParams().height = view.getHeight();

			mActiveBitmap = getBitmapFromView(view);
			mActiveView.setImageBitmap(mActiveBitmap);
			mActiveView.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the original's slot in its layout while the overlay
			// stands in for it.
			view.setVisibility(View.INVISIBLE);

			mCurrentView = view;
			mIsDragging = true;

			int[] location = new int[2];
			view.getLocationOnScreen(location);

			// Places the overlay exactly over the original, so the drag starts without a visible
			// jump.
			setInnerViewPosition(mActiveView, location[0], location[1]);

			mInitialCoordX = location[0];
			mInitialCoordY = location[1];

			startWobbleAnimation();
		}
	}

	/**
	 * Renders the view into a new ARGB_8888 bitmap of its current size.
	 */
	private Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}

	private void recycleBitmaps() {
		// bitmaps are left to the garbage collector
		if (mActiveBitmap != null) {
		}

		if (mSwappingBitmap != null) {
		}
	}

	/**
	 * Drops the overlay, view and listener references, so no drag may be started after this call.
	 */
	public void recycle(){

		recycleBitmaps();

		cancelEdgeDetectAsyncTask();

		mActiveView = null;
		mChildViewFlipper = null;
		mCurrentView = null;
		mSwappingView = null;
		mListener = null;
	}

	private void onTouch(MotionEvent event) {
		if (!mIsDragging) {
			// Every intercepted event updates the anchor while idle, which is how the touch that
			// leads to startDrag becomes the reference point.
			setAnchorPoint(event.getRawX(), event.getRawY());
		} else {

			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// The overlay moves by the finger's offset from the anchor. For example, anchor x
				// 300 and start x 250 with the finger at 340 gives x 290, the same 40 px shift as
				// the finger.
				setInnerViewPosition(mActiveView, event.getRawX() - mAnchorX
								+ mInitialCoordX, event.getRawY() - mAnchorY
								+ mInitialCoordY);

				//check if it is time to change scene
				if ((event.getRawX() > getWidth() * 0.85F && mCurrentSceneIndex == 0)
					|| (event.getRawX() < getWidth() * 0.14999998F
						&& mCurrentSceneIndex == 1) ){
					// The zone is past 85% of the width on scene 0 and below 15% on scene 1; for a
					// width of 1000 that is x > 850 or x < 150. The flag stops a new timer from
					// starting on every move event inside the zone.
					if (!mIsEdgeDetect){
						mIsEdgeDetect = true;
						MiscUtils.log("DnD startEdgeDetectAsyncTask", false);
						startEdgeDetectAsyncTask();
					}
				}
				else {
					// Leaving the zone cancels the timer, so the finger must stay in it for the
					// full delay before a scene change is requested.
					cancelEdgeDetectAsyncTask();
				}
			}

			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				MiscUtils.log("DnD cancelEdgeDetectAsyncTask/UP/CANCEL", false);
				// Cancelled on release so a pending timer cannot change scene after the drop.
				cancelEdgeDetectAsyncTask();

				//if we're swapping scenes, cancel dnd immediately
				if (mIsSceneTransition){
					MiscUtils.log("DnD endDragAndDrop/mIsSceneTransition", false);
					endDragAndDrop();
				}
				else {
					// Animated swap on Honeycomb and later; on older versions the swap or restore
					// happens at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						MiscUtils.log("DnD startSwapAnimations", false);
						startSwapAnimations();
					} else {
						View view = findNearestView();

						if (view == mCurrentView) {
							endDragAndDrop();
							MiscUtils.log("DnD endDragAndDrop/view == mCurrentView", false);
						} else {
							MiscUtils.log("DnD swapViews", false);
							swapViews(view);
						}
					}
				}
			}
		}
	}

	/**
	 * The background part only sleeps 1200 ms; onPostExecute then runs on the UI thread and asks
	 * the listener for a scene change. A task cancelled through cancel(true) has its sleep
	 * interrupted, and AsyncTask skips onPostExecute for it.
	 */
	private void startEdgeDetectAsyncTask(){
		mEdgeDetectTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try{
					Thread.sleep(1200);
				} catch (InterruptedException e){

				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);

				MiscUtils.log("DnD onSceneChangeRequested", false);
				mListener.onSceneChangeRequested();
				// Cleared so that another stay at an edge can start a new timer.
				mIsEdgeDetect = false;
			}
		};

		MiscUtils.executeAsyncTaskParallel(mEdgeDetectTask);
	}

	private void cancelEdgeDetectAsyncTask(){
		if (mEdgeDetectTask != null) {
			mEdgeDetectTask.cancel(true);
			mEdgeDetectTask = null;
		}
		mIsEdgeDetect = false;
	}

	public void setIsSceneTransition(boolean isTransition){
		mIsSceneTransition = isTransition;
	}

	/**
	 * Positions a child of mRootLayout through its top and left margins, truncated to int; for
	 * example y 400 with a shift of 75 gives a top margin of 325.
	 */
	private void setInnerViewPosition(View view, float x, float y) {
		y = y - mPositionShiftY;
		FrameLayout.LayoutParams param = (LayoutParams) view
				.getLayoutParams();
		param.setMargins((int) x, (int) y, 0, 0);
		view.setLayoutParams(param);
	}

	/**
	 * Always returns false, so children still receive every event and this layout only observes
	 * the gesture.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mIsAnimationPlaying) {
			onTouch(event);
		}
		// don't intercept
		return false;
	}

	private void setAnchorPoint(float x, float y) {
		mAnchorX = x;
		mAnchorY = y;
	}

	/**
	 * Compares the overlay's top-left screen corner with each view of the current scene by
	 * straight-line distance, keeping the first view on ties. The dragged view is included, so a
	 * drop near its own slot returns mCurrentView.
	 */
	private View findNearestView() {

		View[] childs = mViewArray.get(mCurrentSceneIndex);

		int[] location = new int[2];
		mActiveView.getLocationOnScreen(location);

		View nearest = childs[0];
		float distance = Float.MAX_VALUE;

		for (View v : childs) {
			int[] r_loc = new int[2];
			v.getLocationOnScreen(r_loc);
			float r_x = r_loc[0];
			float r_y = r_loc[1];
			float delta_x = r_x - location[0];
			float delta_y = r_y - location[1];
			float d = (float) Math.sqrt(Math.pow(delta_x, 2)
					+ Math.pow(delta_y, 2));
			if (d < distance) {
				distance = d;
				nearest = v;
			}
		}

		return nearest;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startSwapAnimations() {

		// Wobble is stopped and rotation reset before positions are read, so the rotation does not
		// skew the target's screen location.
		stopWobble(true);

		final View view = findNearestView();

		if (view == mCurrentView) {
			endDragAndDrop();
		} else {

			mSwappingBitmap = getBitmapFromView(view);
			mSwappingView.setImageBitmap(mSwappingBitmap);
			mSwappingView.setVisibility(View.VISIBLE);

			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// offset by half of the scale delta
			location[0] -= (int) (view.getWidth() * 0.01999998F) / 2;
			location[1] -= (int) (view.getHeight() * 0.01999998F) / 2;

	        // move to anchor position (0,0)
			setInnerViewPosition(mSwappingView,  0, 0);
			setInnerViewPosition(mActiveView,  0, 0);

			view.setVisibility(View.INVISIBLE);

			// Touch handling stays blocked until onAnimationEndHandler runs.
			mIsAnimationPlaying = true;

			int[] location2 = new int[2];
			mActiveView.getLocationOnScreen(location2);

			AnimatorSet animationSetDragged = createTranslationAnimations(
					mActiveView, location2[0], location2[1], location[0], location[1]);
			animationSetDragged.setInterpolator(new AccelerateDecelerateInterpolator());
			animationSetDragged.setDuration(250);

			// the swapped view is only animated back if the drop
			// happened on the initial scene
			if (mInitialSceneIndex == mCurrentSceneIndex) {
				AnimatorSet animationSet = createTranslationAnimations(
						mSwappingView, location[0], location[1], mInitialCoordX,
						mInitialCoordY);
				animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
				animationSet.setDuration(350);
				animationSet.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator arg0) {
						onAnimationEndHandler(view);
					}
				});
				animationSet.start();
			} else {
				// The target is in the other scene, so only the dragged overlay moves, and its 250
				// ms animation triggers the swap.
				mSwappingView.setVisibility(View.INVISIBLE);
				animationSetDragged.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator arg0) {
						onAnimationEndHandler(view);
					}
				});
			}

			animationSetDragged.start();
		}
	}

	/**
	 * The swap is reported first; touches are then accepted again.
	 */
	private void onAnimationEndHandler(final View view) {
		swapViews(view);
		mIsAnimationPlaying = false;
	}

	/**
	 * Hides both overlays and shows the dragged view again; the stopWobble call does nothing if
	 * the wobble was already stopped.
	 */
	private void endDragAndDrop() {
		mIsDragging = false;
		mActiveView.setVisibility(View.INVISIBLE);
		mSwappingView.setVisibility(View.INVISIBLE);
		mCurrentView.setVisibility(View.VISIBLE);

		stopWobble(true);
	}

	/**
	 * Animates translationX and translationY together from the start point to the end point.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private AnimatorSet createTranslationAnimations(View target, float start_x,
			float start_y, float end_x, float end_y) {
		ObjectAnimator animX = ObjectAnimator.ofFloat(target, "translationX",
				start_x, end_x);
		ObjectAnimator animY = ObjectAnimator.ofFloat(target, "translationY",
				start_y, end_y);
		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.playTogether(animX, animY);
		return animSetXY;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateWobble(final View target) {
		ObjectAnimator wobble = createBaseWobble(target);
		wobble.setFloatValues(-(float) 1.5, (float) 1.5);

		AnimatorSet animatorSet = addScaleAnimations(wobble, target);
		animatorSet.start();

		mWobbleAnimators.add(animatorSet);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void animateWobbleInverse(final View target) {
		ObjectAnimator wobble = createBaseWobble(target);
		wobble.setFloatValues((float) 1.5, -(float) 1.5);

		AnimatorSet animatorSet = addScaleAnimations(wobble, target);
		animatorSet.start();

		mWobbleAnimators.add(animatorSet);
	}

	/**
	 * A 100 ms rotation that reverses and repeats forever, so it ends only when cancelled;
	 * cancelling fires onAnimationEnd, which restores LAYER_TYPE_NONE.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private ObjectAnimator createBaseWobble(final View target) {
		if (!isPreLollipop()) {
			target.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		ObjectAnimator wobble = new ObjectAnimator();
		wobble.setDuration(100);
		wobble.setRepeatMode(ValueAnimator.REVERSE);
		wobble.setRepeatCount(ObjectAnimator.INFINITE);
		wobble.setPropertyName("rotation");
		wobble.setTarget(target);
		wobble.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator arg0) {
				target.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		});
		return wobble;
	}

	/**
	 * Shrinks the view to 98% over 140 ms without repeating, so views stay slightly smaller while
	 * the wobble lasts.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private AnimatorSet addScaleAnimations(ObjectAnimator wobble,
			final View target) {
		ObjectAnimator animX = ObjectAnimator.ofFloat(target, "scaleX", 1f,
				0.98f);
		ObjectAnimator animY = ObjectAnimator.ofFloat(target, "scaleY", 1f,
				0.98f);
		AnimatorSet animSet = new AnimatorSet();
		animX.setDuration(140);
		animY.setDuration(140);
		animSet.playTogether(wobble, animX, animY);
		return animSet;
	}

	public static boolean isPreLollipop() {
		return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Views at even positions in each array get animateWobble and those at odd positions the
	 * inverse; null slots are skipped.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startWobbleAnimation() {

		for (int i = 0; i < 2; i++) {
			View[] views = mViewArray.get(i);
			for (int j = 0; j < views.length; j++) {
				View v = views[j];
				if (v != null) {
					if (j % 2 == 0) {
						animateWobble(v);
					} else {
						animateWobbleInverse(v);
					}
				}
			}
		}

		mIsWobbleAnimationPlaying = true;
	}

	/**
	 * Cancels every stored animator and scales scenes 0 and 1 back to full size; the flag makes
	 * repeated calls no-ops, and the parameter only decides whether rotation is reset.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void stopWobble(boolean restoreDrawingCache) {

		if (mIsWobbleAnimationPlaying) {
			for (Animator anim : mWobbleAnimators) {
				anim.cancel();
			}

			mWobbleAnimators.clear();

			for (int i = 0; i < 2; i++) {
				View[] views = mViewArray.get(i);
				for (int j = 0; j < views.length; j++) {
					View view = views[j];
					if (view != null) {
						if (restoreDrawingCache) {
							view.setRotation(0);
						}
						ObjectAnimator animX = ObjectAnimator.ofFloat(view,
								"scaleX", 0.98f, 1f);
						ObjectAnimator animY = ObjectAnimator.ofFloat(view,
								"scaleY", 0.98f, 1f);
						AnimatorSet animSet = new AnimatorSet();
						animX.setDuration(140);
						animY.setDuration(140);
						animSet.playTogether(animX, animY);
						animSet.start();
					}
				}
			}

			mIsWobbleAnimationPlaying = false;
		}
	}

	/**
	 * The listener receives the dragged view and the target, then the target, hidden by
	 * startSwapAnimations, is shown again before the drag ends.
	 */
	private void swapViews(final View view) {

		mListener.onSwapViews(mCurrentView, view);

		view.setVisibility(View.VISIBLE);
		endDragAndDrop();
	}

	public boolean isDragging() {
		return mIsDragging;
	}

}
