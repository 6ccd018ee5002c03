/*
 * Takes every touch on itself, finds which pad each pointer is over by comparing screen positions,
 * and forwards synthetic ACTION_DOWN and ACTION_UP events to those pads. mActivePadIndices maps
 * each pointer id to the pad that pointer is pressing, which lets a finger slide from pad to pad
 * and lets several fingers play at once. initPadButtons must supply the pads before touches do
 * anything, setCurrentScene limits hits to one scene, and setIsSceneTransition lets only releases
 * through while scenes change.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PadsSlidingTouchView extends FrameLayout {

    /**
     * Scratch buffer for getLocationOnScreen, shared by the listener and
     * findMatchingButtonPosition; the listener copies its values out before hit-testing overwrites
     * it.
     */
    private int[] location = new int[2];
    private PadButtonBase[] mPadButtons;
    /**
     * Maps a pointer id to the index in mPadButtons of the pad that pointer holds down; a missing
     * key means the pointer holds no pad.
     */
    private HashMap<Integer, Integer> mActivePadIndices = new HashMap<>();
    /**
     * Screen position of this view, subtracted from pad positions so they compare with event
     * coordinates.
     */
    private int mContainerLocationOnScreenX, mContainerLocationOnScreenY;
    private boolean mIsSceneTransition;
    private int mCurrentScene;

    public PadsSlidingTouchView(Context context) {
            super(context);
            initLayout(context);
        }

        public PadsSlidingTouchView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initLayout(context);
        }

        public PadsSlidingTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initLayout(context);
        }

        public PadsSlidingTouchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            initLayout(context);
        }


        private void initLayout(Context context){
            // The listener field is already set at this point, because field initializers run
            // after super returns and before the constructor body.
            setOnTouchListener(mOnInterceptorTouchListener);

            mActivePadIndices.clear();
        }

        /**
         * The position passed here is replaced on the first handled touch, which reads this view's
         * screen position again.
         */
        public void initPadButtons(PadButtonBase[] padButtons, int containerLocationOnScreenX, int containerLocationOnScreenY){
            mPadButtons = padButtons;
            mContainerLocationOnScreenX = containerLocationOnScreenX;
            mContainerLocationOnScreenY = containerLocationOnScreenY;
        }

        public void setCurrentScene(int currentScene){
            mCurrentScene = currentScene;
        }

        public View.OnTouchListener mOnInterceptorTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With no pads set events are ignored and no pad gets anything. During a scene
                // transition only releases (up, pointer up, cancel) are handled.
                int maskedAction = event.getActionMasked();
                if ((mPadButtons == null) || (mIsSceneTransition
                        && (maskedAction != MotionEvent.ACTION_UP)
                        && (maskedAction != MotionEvent.ACTION_POINTER_UP)
                        && (maskedAction != MotionEvent.ACTION_CANCEL))){
                    return false;
                }

                // Refreshed on every event so that hit tests stay correct if this view has moved
                // on screen.
                PadsSlidingTouchView.this.getLocationOnScreen(location);
                mContainerLocationOnScreenX = location[0];
                mContainerLocationOnScreenY = location[1];

                int actionIndex = event.getActionIndex();
                int actionId = event.getPointerId(actionIndex);

                //force up by cancel action
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // Every held pad gets an up. Each entry is removed through the iterator, which
                    // is why onUpCancelEvent is told not to remove it, since removing from a
                    // HashMap directly during iteration throws.
                    for (Iterator<Map.Entry<Integer, Integer>> it = mActivePadIndices.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<Integer, Integer> entry = it.next();
                        onUpCancelEvent(entry.getKey(), false);
                        it.remove();
                    }
                }

                // Action "Up" by event
                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)){
                    // Only the lifted pointer's pad is released; other pointers keep their pads
                    // until their own up or move.
                    onUpCancelEvent(actionId, true);
                    return true;
                }

                // A pointer that has left every pad releases its pad. On a move, a pointer now
                // over a different pad releases the old pad before pressing the new one. Down
                // events press nothing in this loop; the block below handles the new pointer.
                for (int i = 0; i < event.getPointerCount(); i++) {

                    int id = event.getPointerId(i);
                    float x = event.getX(i);
                    float y = event.getY(i);

                    int buttonMatch = findMatchingButtonPosition(x, y);

                    if (buttonMatch < 0){ // Not match
                        onUpCancelEvent(id, true);
                        continue;
                    }

                    //check if the pointer slid onto another pad
                    if ((event.getAction() == MotionEvent.ACTION_MOVE)
                            && ( (mActivePadIndices.get(id) == null) || buttonMatch != mActivePadIndices.get(id) )){

                        if (mActivePadIndices.get(id) != null){
                            onUpCancelEvent(id, true);
                        }

                        sendDownEventToPad(buttonMatch);
                        mActivePadIndices.put(id, buttonMatch);
                    }
                }

                // The new pointer presses the pad under it, unless it already holds that same pad;
                // a press outside every pad presses nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                        ){

                    float x = event.getX(actionIndex);
                    float y = event.getY(actionIndex);

                    int match = findMatchingButtonPosition(x, y);

                    if (match < 0){
                        onUpCancelEvent(actionId, true);
                        return true;
                    }

                    if ((mActivePadIndices.get(actionId) != null) &&
                            (match == mActivePadIndices.get(actionId))){
                        return true;
                    }

                    if (mActivePadIndices.get(actionId) != null){
                        onUpCancelEvent(actionId, true);
                    }

                    sendDownEventToPad(match);
                    mActivePadIndices.put(actionId, match);
                }

                return true;
            }
        };

        /**
         * index is a pointer id, not a pad index; pointers that hold no pad are ignored.
         */
        private void onUpCancelEvent(int index, boolean removeIt){
            if (mActivePadIndices.get(index) == null){
                return;
            }

            sendUpEventToPad(mActivePadIndices.get(index), index, removeIt);
        }

        private void sendUpEventToPad(int padIndex, int activeIndex, boolean removeIt){

            if (padIndex >= 0){
                // A minimal synthetic up at (0, 0), dated 20 ms after its down time; the pad sees
                // only the action, not where the finger is, and the event is recycled once
                // dispatched.
                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis() - 20, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                mPadButtons[padIndex].dispatchTouchEvent(event);
                event.recycle();
            }

            if (removeIt){
                mActivePadIndices.remove(activeIndex);
            }
        }

        private void sendDownEventToPad(int padIndex){

                if (padIndex >= 0){
                    // Same shape as the up event; a pad pressed this way gets only this down until
                    // an up is sent.
                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis() - 20, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                    mPadButtons[padIndex].dispatchTouchEvent(event);
                    event.recycle();
                }
            }

        /**
         * Returns the first pad in array order, within the current scene, whose bounds contain the
         * point, or -1 if none does. Edges are inclusive, so a point on a shared border goes to
         * the lower index. Example: with this view at screen (0, 100), a 100x100 pad at screen
         * (50, 300) lands at local (50, 200), so a touch at (75, 250) matches it.
         */
        private int findMatchingButtonPosition(float eventX, float eventY){
            for (int i = 0; i < mPadButtons.length; i++) {
                if (mPadButtons[i].getScene() != mCurrentScene){
                    continue;
                }

                mPadButtons[i].getLocationOnScreen(location);
                location[0] = location[0] - mContainerLocationOnScreenX;
                location[1] = location[1] - mContainerLocationOnScreenY;

                int width = mPadButtons[i].getWidth();
                int height = mPadButtons[i].getHeight();
                if (
                        (eventX >= location[0])
                                && (eventX <= location[0] + width)
                                && (eventY >= location[1])
                                && (eventY <= location[1] + height)
                        ){

                    return i;
                }

            }

            return -1;
        }

    /**
     * While true, the listener ignores everything except up, pointer up and cancel, so held pads
     * can still be released but nothing new is pressed.
     */
    public void setIsSceneTransition(boolean isSceneTransition){
        mIsSceneTransition = isSceneTransition;
    }

    /**
     * Hidden with GONE when disabled, so the view takes no space and receives no touches.
     */
    public void setPlayMode(boolean enable){
        if (enable){
            setVisibility(View.VISIBLE);
        }
        else {
            setVisibility(View.GONE);
        }
    }

}
