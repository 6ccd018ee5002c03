/*
 * Base frame for the account submenus that passes navigation, exit and activity lookup on to the
 * shared AccountMenuBase container. It also gives empty or false-returning hooks that subclasses
 * override for login and server-task events. After initSoftKeyboardHandler is called, it watches
 * the window's visible display frame on every global layout. It tells a listener when that frame
 * shrinks below a threshold or grows back to the largest height seen so far, and it moves that
 * listener on and off the view tree observer as the view attaches and detaches.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;

/**
 * Abstract base view for the SignIn/SignUp/etc. submenus.
 */

public abstract class AccountAbstractSubmenu extends FrameLayout {

    /**
     * Both rects start empty, so the first layout pass compares against a height of zero.
     */
    protected Rect mLastVisibleRect = new Rect(0,0,0,0);
    protected Rect mMaxVisibleRect = new Rect(0,0,0,0);
    protected boolean mIsDisplayFrameShrinked = false;

    protected AccountMenuBase mAccountBase;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    public AccountAbstractSubmenu(Context context, AccountMenuBase containerView) {
        super(context);
        mAccountBase = containerView;
    }

    public void handleBackClick() {
        mAccountBase.exitFromAccountMenu();
    }

    protected MainActivity getMainActivity() {
        return mAccountBase.getMainActivity();
    }

    protected void showSubmenu(int submenuType) {
        mAccountBase.showSubmenu(submenuType);
    }

    protected void showSubmenu(int submenuType, Object... params) {
        // Unlike the one-argument form, this always sends false as the container's second
        // argument, together with the extra params.
        mAccountBase.showSubmenu(submenuType, false, params);
    }

    protected void showPreviousSubmenu() {
        mAccountBase.showPreviousSubmenu();
    }

    protected void onUserLoginSuccess() {

    }

    protected void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {

    }

    /**
     * The base reports false; an override returns true to signal that it dealt with the error
     * itself.
     */
    protected boolean onServerWorkerError(ServerWorkerTaskResult result) {
        return false;
    }

    protected void onServerWorkerTaskStarted() {

    }

    /**
     * The layout listener exists only once this is called; until then the attach and detach hooks
     * skip it. Example with a threshold of 1200: the first pass measures 1800, which is above last
     * 0 and at least max 0, so restored fires and both rects become 1800. The keyboard opens to
     * 1000, which is below 1800 and below 1200, so shrank(1000) fires. Closing back to 1800 is
     * above 1000 and at least the max, so restored fires.
     */
    protected void initSoftKeyboardHandler(final int softKeyboardMinHeight,
                                           final OnSizeThresholdListener listener) {
        mGlobalLayoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        getWindowVisibleDisplayFrame(r);

                        // Visible frame got smaller than the threshold: soft keyboard is shown
                        if(r.height() < mLastVisibleRect.height() && r.height() < softKeyboardMinHeight){
                            mIsDisplayFrameShrinked = true;
                            listener.onDisplayFrameShrank(r.height());
                        }

                        // Visible frame grew back to its maximum: soft keyboard is hidden
                        if(r.height() > mLastVisibleRect.height() && r.height() >= mMaxVisibleRect.height()){
                            mIsDisplayFrameShrinked = false;
                            listener.onDisplayFrameRestored();
                        }

                        if(r.height() > mMaxVisibleRect.height()){
                            // Each pass allocates a new Rect, so keeping r as the max does not tie
                            // it to later changes of the last rect.
                            mMaxVisibleRect = r;
                        }

                        mLastVisibleRect = r;
                    }
                };
        this.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps a single registration when the listener was already added
        // to this observer, for example by initSoftKeyboardHandler.
        if (mGlobalLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mGlobalLayoutListener != null) {
            // Unhooked before the super call so the frame tracking stops while the view is off
            // screen.
            getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        super.onDetachedFromWindow();
    }

    public void onFirebaseLoginEvent( int eventType, Object... eventParams ) {

    }

    /**
     * Implementations return true when they consumed the back press.
     */
    public abstract boolean onBackClick();

    protected interface OnSizeThresholdListener {
        void onDisplayFrameShrank(int screenHeight);
        void onDisplayFrameRestored();
    }
}
