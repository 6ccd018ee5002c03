/*
 * A LinearLayout for the pad grid that keeps a 3:4 width-to-height shape, draws a shadow bitmap
 * under each pad, and handles all touches itself. onInterceptTouchEvent claims every event, so
 * onTouchEvent keeps one PointerEventHolder per finger in pointerEvents. Each holder presses a pad
 * on down, moves the press between pads as the finger slides, and releases on up. A pad is
 * released only when no other finger still holds it. setPads must be called before the first draw
 * or touch, since both go through the list.
 */
package com.sellebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import androidx.core.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.calrozo.sellebex24.R;

import java.util.ArrayList;

public class DrumpadLayout extends LinearLayout {
	private ArrayList<Pad> pads;
	/**
	 * Decoded once in init. It is skipped in the layout editor, where onDraw also draws nothing.
	 */
	Bitmap padShadow;
	
	public DrumpadLayout(Context context) {
		super(context);
		init();
	}
	
	public DrumpadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setPads(ArrayList<Pad> pads){
		this.pads = pads;
	}
	
	private void init() {
		if(!isInEditMode()) {
			padShadow = BitmapFactory.decodeResource(getResources(), R.drawable.pad_shadow);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Fits the largest 3:4 box inside the offered size. Offered 600×1000, 1000/4×3 = 750 >
		// 600, so the height becomes 600/3×4 = 800; offered 900×1000, the width becomes 750. Both
		// new specs reuse the height spec's mode.
		if ( h/4f * 3f > w) {
			h = (int)(w/3f * 4f);
		} else {
			w = (int)(h/4f * 3f);
		}
				
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		super.onMeasure(MeasureSpec.makeMeasureSpec(w, mode),
				MeasureSpec.makeMeasureSpec(h, mode));
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!isInEditMode()){
			int[] loc1 = new int[2];
			int[] loc2 = new int[2];
			
			this.getLocationOnScreen(loc2);
			for (int i = 0; i < pads.size(); i++){
				Pad pad = pads.get(i);
				pad.getLocationOnScreen(loc1);
				// The layout's screen position is subtracted from the pad's to get the pad's
				// offset inside this layout. The shadow starts at the pad's bottom edge, is
				// stretched to the pad's width, keeps its own bitmap height, and a null source
				// rect draws the whole bitmap.
				int padLocX = loc1[0] - loc2[0];
				int padLocY = loc1[1] - loc2[1] + pad.getHeight();
				
				Rect src = null;
				Rect dst = new Rect(padLocX, padLocY,
						padLocX + pad.getWidth(), padLocY + padShadow.getHeight());
				
				canvas.drawBitmap(padShadow, src, dst, null);
			}
		}
		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Always true, so every gesture goes to onTouchEvent below rather than to the pads.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		PointerEventHolder eventHolder;
		int action = MotionEventCompat.getActionMasked(ev);
		
		switch (action) {
		    case MotionEvent.ACTION_DOWN:
		    case MotionEvent.ACTION_POINTER_DOWN: {
		        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
            	float x = ev.getX(pointerIndex);
		        float y = ev.getY(pointerIndex);
		        
		        Pad pad = getPadOnLocation(x, y);
		        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		        
		        // A new finger records its id and the pad under it, which is null over a gap; the
		        // holder's constructor presses that pad.
		        pointerEvents.add(new PointerEventHolder(pointerId, pad));
		        break;
		    }
		    	
		    case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
            	final int pointerIndex = MotionEventCompat.getActionIndex(ev);
            	float x = ev.getX(pointerIndex);
		        float y = ev.getY(pointerIndex);
		        
		        Pad pad = getPadOnLocation(x, y);
		        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		                
		        // Only the holder with this pointer's id is released and removed, using the pad it
		        // currently tracks rather than the pad under the lift point.
		        for (int i = 0; i < pointerEvents.size(); i++) {
		        	eventHolder = pointerEvents.get(i);
		        	if (eventHolder.getPointerId() == pointerId) {
		        		eventHolder.eventUp();
		        		pointerEvents.remove(i);
		        		break;
		        	}
		        }
		        break;
		    }
		    	
		    case MotionEvent.ACTION_MOVE: {
		        final int pointerCount = MotionEventCompat.getPointerCount(ev);

		        // A move event carries every active pointer, so each pointer is matched by id to
		        // its holder.
		        for (int i = 0; i < pointerCount; i++) {
		            final int pointerIndex = i;
		            final float x = MotionEventCompat.getX(ev, pointerIndex);
		            final float y = MotionEventCompat.getY(ev, pointerIndex);
		            final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
		            
		            for (PointerEventHolder eventHolder1 : pointerEvents) {
		            	if (eventHolder1.getPointerId() == pointerId) {
		            		eventHolder1.eventMove(x, y);
		            		break;
		            	}
		            }
		        }		        
		        break;
		    }
	    }		
		return true;
	}
	
	private ArrayList<PointerEventHolder> pointerEvents = new ArrayList<PointerEventHolder>();
	
	/**
	 * Hit test in this layout's coordinates, converting each pad's screen position to a local
	 * offset. Edges are inclusive, so a point on a shared border goes to the first pad in list
	 * order; it returns null when no pad contains the point.
	 */
	private Pad getPadOnLocation(float x, float y) {
		int[] loc1 = new int[2];
		int[] loc2 = new int[2];
		
		this.getLocationOnScreen(loc2);
		for (Pad pad : pads){
			pad.getLocationOnScreen(loc1);
			loc1[0] -= loc2[0];
			loc1[1] -= loc2[1];
				
			if ( x >= loc1[0]  &&  y >= loc1[1]  &&
					x <= loc1[0] + pad.getWidth()  &&  y <= loc1[1] + pad.getHeight() ){	                	
				return pad;
			}
		}
		
		return null;
	}		
	
	/**
	 * True when another finger's holder is on the same pad, which keeps that pad pressed while any
	 * finger remains on it.
	 */
	public boolean isPadPressedWithOtherPointer(Pad pad, int pointerId) {
		for (PointerEventHolder eventHolder : pointerEvents) {
			if ( (eventHolder.getPad() == pad) && (eventHolder.getPointerId() != pointerId) ){
				return true;
			}
		}
		return false;
	}
	
	private class PointerEventHolder {
		private int pointerId;
		private Pad pad;
		
		public PointerEventHolder(int pointerId, Pad pad){
			this.pointerId = pointerId;
			this.pad = pad;
			if (pad != null) {
				pad.actionDown();
			}
		}
		
		public int getPointerId() {
			return this.pointerId;
		}
		
		public Pad getPad() {
			return this.pad;
		}
		
		public void eventUp() {
			if (pad != null) {
				if (!isPadPressedWithOtherPointer(pad, pointerId)) {
					pad.actionUp();
				}
			}
			
		}
		
		/**
		 * On crossing to a different pad, the old pad is released unless another finger holds it,
		 * the new pad is pressed, and the holder switches to it. Moving within one pad, or from
		 * gap to gap, changes nothing.
		 */
		public void eventMove(float movedToX, float movedToY) {
			Pad movedToPad = getPadOnLocation(movedToX, movedToY);
			
			if (movedToPad != pad) {
				if (pad != null) {
					if (!isPadPressedWithOtherPointer(pad, pointerId)) {
						pad.actionUp();
					}
				}
				
				if (movedToPad != null) {
	        		movedToPad.actionDown();
	        	}
				pad = movedToPad;
			}
		}
	}
}
