/*
 * A drag-and-drop overlay for grids of views spread over two scenes: a drag copies the touched
 * view into a floating image, hides the original and moves the copy with the finger while every
 * view wobbles. Touches are read through onInterceptTouchEvent, so the children still get them.
 * Holding near the far side edge asks the listener for a scene change. On release the copy is
 * animated onto the nearest view and the listener is told to swap them. init and setTableViews
 * must run before startDrag, which opens each drag.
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
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrozo.sellebex24base.fragments.DragAndDropEventsListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DragAndDropDoubleScenesLayout extends FrameLayout {
	
	// Animate only active view and swapping views
	// dynamic FrameLayout - container
	
	private FrameLayout mRootLayout;
	/**
	 * Floating snapshot of the dragged view; it is positioned with top and left margins inside
	 * mRootLayout.
	 */
	private ImageView mActiveView;
	
	private Bitmap mActiveBitmap = null;
	
	/**
	 * Holds a snapshot of the drop target while it slides to the dragged view's old place.
	 */
	private ImageView mSwappingView;
	
	private Bitmap mSwappingBitmap = null;
	
	// raw screen coordinates of the touch point where the drag started
	private float mAnchorX, mAnchorY;
	
	private boolean mIsDragging = false;
	
	/**
	 * Set while the drop animation runs; onInterceptTouchEvent ignores every touch until it
	 * clears.
	 */
	private boolean mIsAnimationPlaying = false;
	
	private DragAndDropEventsListener mListener;
	/**
	 * One array of views per scene, indexed by scene number; the wobble code reads entries 0 and
	 * 1, so at least two are needed, and null slots are skipped.
	 */
	private ArrayList<View[]> mViewArray;
	
	private int mCurrentSceneIndex = 0;
	/**
	 * Scene shown when the drag began; compared with mCurrentSceneIndex on drop to choose the
	 * animation.
	 */
	private int mInitialSceneIndex = 0;
	
	View mCurrentView = null;
	
	/**
	 * Guards against starting a second edge timer while one is pending.
	 */
	private boolean mIsEdgeDetect = false;	
	
	/**
	 * When true, a release ends the drag without any swap.
	 */
	private boolean mIsSceneTransition = false;
	
	private int mStatusBarHeight;
	
	private AsyncTask<Void, Void, Boolean> mEdgeDetectTask = null;
	
	private List<AnimatorSet> mWobbleAnimators = new LinkedList<AnimatorSet>();
	
	/**
	 * Subtracted from every y passed to setInnerViewPosition.
	 */
	private int mPositionShiftY;
		
	/**
	 * Status-bar-adjusted position of the dragged view at drag start; used as the origin for
	 * finger movement and as the return target of the swapped view.
	 */
	private float mInitialCoordX;		
	private float mInitialCoordY;
	
	private boolean mIsWobbleAnimationPlaying = false;

	public DragAndDropDoubleScenesLayout(Context context) {
		super(context);		
	}

	public DragAndDropDoubleScenesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public DragAndDropDoubleScenesLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);		
	}
	
	/**
	 * Builds the overlay: a full-size root FrameLayout holding the active and swapping image
	 * views, with the active one hidden until a drag starts.
	 */
	public void init(Context context, 
		int positionShiftY, 
		DragAndDropEventsListener listener){
		
		mListener = listener;
					
		mRootLayout = new FrameLayout(context);
		mRootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.addView(mRootLayout);
		
		mActiveView = new ImageView(context);				
		mActiveView.setBackgroundColor(Color.TRANSPARENT);
		mSwappingView = new ImageView(context);
		mSwappingView.setBackgroundColor(Color.TRANSPARENT);
		
		mRootLayout.addView(mActiveView);
		mRootLayout.addView(mSwappingView);
		
		mActiveView.setVisibility(View.GONE);
		
		mPositionShiftY = positionShiftY;
	}
	
	public void registerStatusBarHeight(int statusBarHeight)
	{
		mStatusBarHeight = statusBarHeight;	
	}
	
	public void setIsSceneTransition(boolean value)
	{
		mIsSceneTransition = value;
	}
	
	public void setPositionShiftY(int positionShiftY)
	{
		mPositionShiftY = positionShiftY;
	}
	
	/**
	 * Compares top-left corners by straight-line distance; for example, an overlay at (100,300)
	 * and a view at (130,340) are 50 px apart. The dragged view stays in its array while
	 * invisible, so dropping near the start returns it. If every entry is null, views[0] comes
	 * back.
	 */
	private View findNearestView(){
				
		View[] views = mViewArray.get(mCurrentSceneIndex);
		View nearestView = views[0];
				
		int[] r = getLocationOnScreenWithStatusBar(mActiveView);
		
		float minDistance = Float.MAX_VALUE;
		
		int[] l;
		float d;
		for(View view : views){
			if(view == null)
				continue;
			l = getLocationOnScreenWithStatusBar(view);
			d = (float) Math.sqrt(Math.pow((double)(l[0] - r[0]), 2d) + Math.pow((double)(l[1] - r[1]), 2d));
			if(d < minDistance){
				minDistance = d;
				nearestView = view;
			}			
		}
					
		return nearestView;		
	}
	
	/**
	 * Screen location with the registered status bar height removed from y; the height is 0 until
	 * registerStatusBarHeight is called.
	 */
	private int[] getLocationOnScreenWithStatusBar(View view)
	{
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        location[1] =  location[1] - mStatusBarHeight;

        return location;
	}
	
	public void setCurrentSceneIndex(int index)
	{
		mCurrentSceneIndex = index;
	}
	
	public boolean isDragging(){
		return mIsDragging;
	}
	
	/**
	 * Ignored while a drag is running. Translations are reset because the drop animation leaves
	 * translation on both image views. Both overlays take the dragged view's size, and the active
	 * one gets a bitmap of it placed on the view's own location. The original is hidden, not
	 * removed.
	 */
	public void startDrag(View v){
		if(!mIsDragging){
			recycleBitmaps();
			
			mInitialSceneIndex = mCurrentSceneIndex;
						
			if(Build.VERSION.SDK_INT >= 11){
				mActiveView.setTranslationX(0);
				mActiveView.setTranslationY(0);
				mSwappingView.setTranslationX(0);
				mSwappingView.setTranslationY(0);				
			}
		
			mActiveView.getLayoutParams().width = v.getWidth();
			mActiveView.getLayoutParams().height = v.getHeight();
			
			mSwappingView.getLayoutParams().width = v.getWidth();
			mSwappingView.getLayoutParams().height = v.getHeight();
									
			mActiveBitmap = getBitmapFromView(v);
			mActiveView.setImageBitmap(mActiveBitmap);
									
			mActiveView.setVisibility(VISIBLE);
			
			v.setVisibility(INVISIBLE);
			mCurrentView = v;
			
			mIsDragging = true;
			
			int[] l = getLocationOnScreenWithStatusBar(v);
			
			setInnerViewPosition(mActiveView, (float)l[0], (float)l[1]);
			
			mInitialCoordX = l[0];
			mInitialCoordY = l[1];
			
			startWobbleAnimation();
		}
	}
	
	private void cancelEdgeDetectAsyncTask()
	{
		if(mEdgeDetectTask != null)
		{
			mEdgeDetectTask.cancel(true);
			mEdgeDetectTask = null;
		}
		
		mIsEdgeDetect = false;
	}
	
	/**
	 * Waits 1200 ms off the main thread, then asks the listener for a scene change on the main
	 * thread. cancel(true) interrupts the sleep, and a cancelled AsyncTask skips onPostExecute, so
	 * leaving the edge area in time prevents the request.
	 */
	private void startEdgeDetectAsyncTask()
	{
		mEdgeDetectTask = new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				try
				{
					Thread.sleep(1200);
				}catch(InterruptedException e)
				{					
				}
				
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				MiscUtils.log("DnD onSceneChangeRequested", false);
				mListener.onSceneChangeRequested();
				mIsEdgeDetect = false;
			}						
		};
		
		MiscUtils.executeAsyncTaskParallel(mEdgeDetectTask);
		
	}
	
	/**
	 * Before a drag, each touch only records the anchor, so the anchor is the last intercepted
	 * point before startDrag. Example: anchor (50,400), initial coords (40,380), finger at
	 * (150,420) puts the overlay at (140,400), minus mPositionShiftY.
	 */
	private void onTouch(MotionEvent event){
		
		/*
		 * While dragging, the view is moved by the finger's offset from the anchor point
		 * (mAnchorX, mAnchorY), starting at the view's initial position (mInitialCoordX, mInitialCoordY).
		 */
		
		if(!mIsDragging){
			setAnchorPoint(event.getRawX(), event.getRawY());
		}else{
			
			if(event.getAction() == MotionEvent.ACTION_MOVE){
								
				setInnerViewPosition(mActiveView, 
					event.getRawX()-mAnchorX+mInitialCoordX, 
					event.getRawY()-mAnchorY+mInitialCoordY);
				
				//last condition means we swipe between scenes: 1 <-> 2
				
				if (	((event.getRawX() > (float) getWidth()*0.85f)  && (mCurrentSceneIndex == 0)) || 
					((event.getRawX() < (float) getWidth()*0.14999998f)  && (mCurrentSceneIndex == 1))){
					if(!mIsEdgeDetect){						
						mIsEdgeDetect = true;
						MiscUtils.log("DnD startEdgeDetectAsyncTask", false);
						startEdgeDetectAsyncTask();
					}									
				}else{
					cancelEdgeDetectAsyncTask();
				}
				
			}
								
			// The timer is always cancelled on release so no scene change arrives after the drop.
			if( event.getAction() == MotionEvent.ACTION_UP ||
			    event.getAction() == MotionEvent.ACTION_CANCEL){
				
				MiscUtils.log("DnD cancelEdgeDetectAsyncTask/UP/CANCEL", false);
				cancelEdgeDetectAsyncTask();
				
				if(mIsSceneTransition)
				{
					MiscUtils.log("DnD endDragAndDrop/mIsSceneTransition", false);
					endDragAndDrop();
					return;
				}
				
				// Animations need API 11; older devices swap at once without motion.
				if(Build.VERSION.SDK_INT >= 11){
					MiscUtils.log("DnD startSwapAnimations", false);					
					startSwapAnimations();					
				}else{
					View v = findNearestView();
					if(v == mCurrentView){
						endDragAndDrop();
						MiscUtils.log("DnD endDragAndDrop/view == mCurrentView", false);
					}else{
						MiscUtils.log("DnD swapViews", false);
						swapViews(v);
					}
				}
				
			}
		}
	}
	
	/**
	 * Always returns false, so the event still reaches the children and this layout only observes
	 * it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		if(!mIsAnimationPlaying){
			onTouch(event);
		}		
		
		return false;		
	}
	
	@TargetApi(11)
	private void animateWobble(final View view) {
		
		// Rotation swings between -1.5 and 1.5 degrees every 100 ms forever, reversing each cycle;
		// the set is kept so stopWobble can cancel it.
		ObjectAnimator animation = createBaseWobble(view);
		animation.setFloatValues(-1.5f, 1.5f);
		AnimatorSet set = addScaleAnimations(animation, view);
		set.start();
		mWobbleAnimators.add(set);
	}
	
	@TargetApi(11)
	private void animateWobbleInverse(final View view) {
		
		ObjectAnimator animation = createBaseWobble(view);
		animation.setFloatValues(1.5f, -1.5f);
		AnimatorSet set = addScaleAnimations(animation, view);
		set.start();
		mWobbleAnimators.add(set);
	}
	
	@TargetApi(11)
	private AnimatorSet addScaleAnimations(ObjectAnimator rotationAnimator, View v)
	{		
		// The scale to 0.98 runs once over 140 ms; stopWobble animates it back to 1.0.
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 0.98f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 0.98f);
		
		AnimatorSet current = new AnimatorSet();
		scaleX.setDuration(140);
		scaleY.setDuration(140);
		current.playTogether(rotationAnimator, scaleX, scaleY);
		
		return current;
	}
	
	@TargetApi(11)
	private ObjectAnimator createBaseWobble(final View view) {

		// On API 21 and above the view renders in software while wobbling; the end listener, which
		// also fires on cancel, restores the layer type.
		if (!isPreLollipop()) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		ObjectAnimator animation = new ObjectAnimator();
		animation.setDuration(100);
		animation.setRepeatMode(ValueAnimator.REVERSE);
		animation.setRepeatCount(ValueAnimator.INFINITE);
		animation.setPropertyName("rotation");
		animation.setTarget(view);
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		});
		
		return animation;
	}
	
    @TargetApi(11)
    private AnimatorSet createTranslationAnimations(View v, float startX, float startY, float endX, float endY) {
        ObjectAnimator animX = ObjectAnimator.ofFloat(v, "translationX", startX, endX);
        ObjectAnimator animY = ObjectAnimator.ofFloat(v, "translationY", startY, endY);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animX, animY);
        return animSetXY;
    }
    
    /**
     * Runs when the drop animation finishes; the flag is cleared only after the swap so no touch
     * is handled halfway through.
     */
    private void onAnimationEndHandler(View v){
	    swapViews(v);
	    mIsAnimationPlaying = false;
    }
    
    /**
     * The target gets a snapshot, is hidden, and the active copy slides onto it over 250 ms. The
     * destination is shifted by half of about 2% of the target's size: a 200 px wide view gives
     * (int)(3.99) = 3, then 3/2 = 1 px to the left.
     */
    @TargetApi(11)
    private void startSwapAnimations(){
    	
    	stopWobble(true);
    	
    	View v = findNearestView();
    	
		if(v == mCurrentView){
			endDragAndDrop();
		}else{
			
			mSwappingBitmap = getBitmapFromView(v);
			mSwappingView.setImageBitmap(mSwappingBitmap);
			mSwappingView.setVisibility(View.VISIBLE);
			
			float increase = 0.01999998f;						
			
			int[] coordsActive = getLocationOnScreenWithStatusBar(v);
			coordsActive[0] -= (int)((float)v.getWidth()*increase) / 2;
			coordsActive[1] -= (int)((float)v.getHeight()*increase) / 2;
			setInnerViewPosition(mSwappingView, 0f, 0f);
			setInnerViewPosition(mActiveView, 0f, 0f);
								
			v.setVisibility(INVISIBLE);
			
			mIsAnimationPlaying = true;
			
			int[] coordsAnimation = getLocationOnScreenWithStatusBar(mActiveView);
												
			AnimatorSet lastAnimation = createTranslationAnimations(mActiveView, coordsAnimation[0], coordsAnimation[1],
					coordsActive[0], coordsActive[1]);
						
			lastAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			lastAnimation.setDuration(250);
			
			//start "swap" animation only if scenes are the same
			//otherwise use fast hide animation
			if(mInitialSceneIndex == mCurrentSceneIndex){
			
				AnimatorSet secondAnimation = createTranslationAnimations(mSwappingView, coordsActive[0], coordsActive[1],
						mInitialCoordX, mInitialCoordY);
							
				secondAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
				secondAnimation.setDuration(350);
							
				secondAnimation.addListener(new AnimatorListenerAdapter() {public void onAnimationEnd(Animator animation) {
					   onAnimationEndHandler(v);
				    }
				});
				
				secondAnimation.start();
			}else{
				mSwappingView.setVisibility(View.INVISIBLE);
				
				lastAnimation.addListener(new AnimatorListenerAdapter() {public void onAnimationEnd(Animator animation) {
					   onAnimationEndHandler(v);
				    }
				});
			}
			
			lastAnimation.start();
		}					
    }
    
    /**
     * The listener receives the dragged view first and the target second; the target is shown
     * again before the overlays are cleared.
     */
    private void swapViews(View v)
    {
		mListener.onSwapPads(mCurrentView, v, false);						
		v.setVisibility(VISIBLE);
		endDragAndDrop();    	
    }
    
	private void setAnchorPoint(float x, float y){
		mAnchorX = x;
		mAnchorY = y;
	}
	
    private void recycleBitmaps(){
    	if(mActiveBitmap != null){
    	}
    	if(mSwappingBitmap != null){
    	}
    }
    
	/**
	 * Restores the dragged view and hides both overlays; called on every path that ends a drag.
	 */
	private void endDragAndDrop(){
		mIsDragging = false;		
		mActiveView.setVisibility(View.INVISIBLE);
		mSwappingView.setVisibility(View.INVISIBLE);
		mCurrentView.setVisibility(VISIBLE);
		
		stopWobble(true);
	}
	    
    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap; a zero width or height makes
     * createBitmap throw.
     */
    private Bitmap getBitmapFromView(View view){
    	
    	Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }
        
    /**
     * Does nothing unless the wobble is running. The argument only decides whether rotation snaps
     * back to 0; the scale-up always runs for each non-null view in both scenes.
     */
    @TargetApi(11)
    private void stopWobble(boolean returnToInitialPosition){
    	
    	if(mIsWobbleAnimationPlaying){
			
    		for (Animator animator : mWobbleAnimators){
    			animator.cancel();
    		}
    		mWobbleAnimators.clear();
			
				for (int iList = 0; iList < 2; iList++){
				
					View[] views = mViewArray.get(iList);
					
					for (int i = 0; i < views.length; i++){
						final View v = views[i];
						if(v != null){
							if(returnToInitialPosition)
								v.setRotation(0);
							
							ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.98f, 1.0f);
							ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.98f, 1.0f);
							
							AnimatorSet current = new AnimatorSet();
							scaleX.setDuration(140);
							scaleY.setDuration(140);
							current.playTogether(scaleX, scaleY);
							
							current.start();
						}					
					}				
				}
				
				mIsWobbleAnimationPlaying = false;
			}
    	}
		
    
    @TargetApi(11)
    private void startWobbleAnimation(){
    	    	
    	// Views at even indices start swinging one way and odd ones the other, so neighbours move
    	// against each other.
    	for (int iList = 0; iList < 2; iList++){
			
			View[] views = mViewArray.get(iList);
			
			for (int i = 0; i < views.length; i++){
				final View v = views[i];	
				if(v != null){															
					if(i % 2 == 0){
						animateWobble(v);	
					}else{
						animateWobbleInverse(v);
					}
				}	
			}				
		}
		
		mIsWobbleAnimationPlaying = true;
    }    
    
    public void setTableViews(ArrayList<View[]> viewsArray){
    	mViewArray = viewsArray;
    }
    
    /**
     * The cast holds because both image views were added to a FrameLayout; fractions are truncated
     * by the int margins.
     */
    private void setInnerViewPosition(View v, float x, float y)
    {
    	y -= mPositionShiftY;
    	
    	LayoutParams params = (LayoutParams)v.getLayoutParams();
    	params.setMargins((int)x, (int)y, 0, 0);
    	v.setLayoutParams(params);
    }
    
	public static boolean isPreLollipop() {
		return Build.VERSION.SDK_INT < 21;
	}
	
	/**
	 * Cancels the edge timer and drops the views and listener; after this, a drag cannot run again
	 * until init is called.
	 */
	public void recycle()
	{
		recycleBitmaps();
		this.cancelEdgeDetectAsyncTask();
		
		mActiveView = null;
		mCurrentView = null;
		mSwappingView = null;
		mListener = null;
	}

}
