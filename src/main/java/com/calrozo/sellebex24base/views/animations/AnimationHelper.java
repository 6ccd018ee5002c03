/*
 * Builds and starts short view animations (300 ms, or a scaled duration) as anonymous Animation
 * subclasses whose applyTransformation writes alpha, layout height or text color straight onto the
 * view on each frame. Each helper can wrap a caller's AnimationListener: it forwards start and
 * repeat, and on end it clears the animation and sets a final state before forwarding end. That
 * final-state step runs only when a listener is passed, except in the color blink, which always
 * restores the original colors. getEmptyAnimationListener supplies a no-op listener for callers
 * who want that final-state step without callbacks of their own.
 */
package com.calrozo.sellebex24base.views.animations;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.TextView;

public class AnimationHelper {
	/*
	 * Fades the view out over 300 ms
	 */
	public static void fadeOutView(final View view, final AnimationListener animationListener, final boolean setAlpha0WhenDone){
		
		// Kept only to restore the alpha at the end when setAlpha0WhenDone is false; the fade
		// itself always starts from 1.0, not from this value.
		final float initialAlpha = view.getAlpha();
		
		Animation anim = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// interpolatedTime runs from 0 to 1, so alpha runs from 1.0 to 0.0; at an
				// interpolated time of 0.25 the alpha is 0.75.
				view.setAlpha( 1.0f - interpolatedTime);
			}
			
			@Override
	        public boolean willChangeBounds() {
	            return true;
	        }

		};
		
		if(animationListener != null){
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					animationListener.onAnimationStart(animation);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					animationListener.onAnimationRepeat(animation);
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The view ends either fully transparent or back at the alpha it had before
					// the fade, and only then is the caller's end callback run.
					view.clearAnimation();
					
					if(setAlpha0WhenDone){
						view.setAlpha(0.0f);
					} else {
						view.setAlpha(initialAlpha);
					}
					
					animationListener.onAnimationEnd(animation);
				}
			});
		}
		
        anim.setDuration(300);

        // start animation
        view.startAnimation(anim);
	}
	
	public static void fadeInView(final View view, final AnimationListener animationListener, final boolean setAlpha1WhenDone){
		
		// Kept only for the end-state restore; the fade-in always runs alpha from 0.0 to 1.0,
		// whatever the view had before.
		final float initialAlpha = view.getAlpha();
		
		Animation anim = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				view.setAlpha(interpolatedTime);
			}
			
			
			@Override
	        public boolean willChangeBounds() {
	            return true;
	        }

		};
		
		if(animationListener != null){
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					animationListener.onAnimationStart(animation);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					animationListener.onAnimationRepeat(animation);
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					view.clearAnimation();
					
					if(setAlpha1WhenDone){
						view.setAlpha(1.0f);
					} else {
						view.setAlpha(initialAlpha);
					}
					
					animationListener.onAnimationEnd(animation);
				}
			});
		}

        anim.setDuration(300);

        // start animation
        view.startAnimation(anim);
	}
	
	
	public static void expandOrCollapseView(final View collapsibleView, final int initialHeight, final int finalHeight, final float durationScale, final AnimationListener animationListener){
		
		Animation animation = new Animation() {
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Linear height between the two values, truncated to int; with initialHeight 0,
				// finalHeight 200 and interpolatedTime 0.5 this gives 100. Collapsing works the
				// same way, with finalHeight below initialHeight.
				collapsibleView.getLayoutParams().height = initialHeight + (int)(((float)(finalHeight - initialHeight)) * interpolatedTime);
				// Changing the layout params alone does not resize the view; requestLayout makes
				// each frame's height take effect.
				collapsibleView.requestLayout();
			}
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		
		if(animationListener != null){
			animation.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					animationListener.onAnimationStart(animation);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					animationListener.onAnimationRepeat(animation);
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					collapsibleView.clearAnimation();
					
					animationListener.onAnimationEnd(animation);
				}
			});
		}

        // durationScale stretches the base 300 ms, so a scale of 2 gives 600 ms and 0.5 gives 150
        // ms.
        animation.setDuration((long) (300 * durationScale));
        
        // start animation
        collapsibleView.startAnimation(animation);
	}
	
	public static void animateBlinkTextWithColor(final TextView textViewToAnimate, final int initialColor, final int colorToBlinkTo, final AnimationListener animationListener){

		// The full ColorStateList, covering every state, is saved before the blink so the end
		// handler can put it back instead of leaving the last blended color.
		final ColorStateList colors = textViewToAnimate.getTextColors();  
		
		Animation anim = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				float initialRed, initialGreen, initialBlue;
				float colorToBlinkToRed, colorToBlinkToGreen, colorToBlinkToBlue;
				float curRed, curGreen, curBlue;

				initialRed = Color.red(initialColor);
				initialGreen = Color.green(initialColor);
				initialBlue = Color.blue(initialColor);
				
				colorToBlinkToRed = Color.red(colorToBlinkTo);
				colorToBlinkToGreen = Color.green(colorToBlinkTo);
				colorToBlinkToBlue = Color.blue(colorToBlinkTo);
				
				// Each channel is blended linearly; red going from 255 to 0 at an interpolated
				// time of 0.5 gives 127.5, which becomes 127.
				curRed = initialRed * (1.0f-interpolatedTime) + colorToBlinkToRed * (interpolatedTime);
				curGreen = initialGreen * (1.0f-interpolatedTime) + colorToBlinkToGreen * (interpolatedTime);
				curBlue = initialBlue * (1.0f-interpolatedTime) + colorToBlinkToBlue * (interpolatedTime);
				
				// Alpha is fixed at 255, so any transparency in either input color is not carried
				// into the blended color.
				int color = Color.argb(255, (int)curRed, (int)curGreen, (int)curBlue);
				
				textViewToAnimate.setTextColor(color);
			}
			
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}

		};
		
		if(animationListener != null){
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					animationListener.onAnimationStart(animation);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					animationListener.onAnimationRepeat(animation);
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					textViewToAnimate.clearAnimation();
					textViewToAnimate.setTextColor(colors);
					
					animationListener.onAnimationEnd(animation);
				}
			});
		} else {
			// A listener is attached even when the caller gives none, so the original text colors
			// are always restored when the blink ends.
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					textViewToAnimate.clearAnimation();
					textViewToAnimate.setTextColor(colors);
				}
			});
		}

        anim.setDuration(300);
        textViewToAnimate.startAnimation(anim);
	}
	
	
	/**
	 * Passing this to fadeOutView or fadeInView turns on their final-alpha handling without adding
	 * any callback behaviour.
	 */
	public static Animation.AnimationListener getEmptyAnimationListener(){
		return new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		};
	}

}
