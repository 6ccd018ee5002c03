/*
 * Abstract base view for account submenus. Each subclass is a FrameLayout that hands navigation
 * and activity access to the AccountMenuBase given at construction: showing another submenu, going
 * back, or leaving the account menu. Empty hook methods let subclasses react to server tasks,
 * login events and pause or resume without the base imposing any behavior. A subclass may call
 * initSoftKeyboardHandler to watch the window's visible frame on every global layout. It is then
 * told when the frame shrinks below a threshold or grows back to its tallest seen height, and
 * attach and detach re-add or drop that listener.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;

abstract public class AccountAbstractSubmenu extends FrameLayout {
    protected AccountMenuBase mAccountBase;
    /**
     * Visible frame from the previous layout pass; it starts at zero height, so the first pass can
     * never count as a shrink.
     */
    protected Rect mLastVisibleRect = new Rect(0, 0, 0, 0);
    /**
     * Tallest visible frame seen so far; with both rects at zero height, the first layout with any
     * positive height fires onDisplayFrameRestored.
     */
    protected Rect mMaxVisibleRect = new Rect(0, 0, 0, 0);
    protected boolean mIsDisplayFrameShrinked = false;
    private ViewTreeObserver.OnGlobalLayoutListener mSoftKeyboardLayoutListener;

    protected interface OnSizeThresholdListener {
        void onDisplayFrameShrank(int newSize);
        void onDisplayFrameRestored();
    }

    public AccountAbstractSubmenu(Context context, AccountMenuBase accountMenuBase) {
        super(context);

        mAccountBase = accountMenuBase;
    }

    public void handleBackClick() {
        mAccountBase.exitFromAccountMenu();
    }

    public abstract boolean onBackClick();

    protected void onServerWorkerTaskStarted() {}
    protected void onServerWorkerTaskCompleted(ServerWorkerTaskResult serverWorkerTaskResult) {};
    protected boolean onServerWorkerError(ServerWorkerTaskResult serverWorkerTaskResult) {
        return false;
    }
    protected void onUserLoginSuccess() {}
    public void updateFeedPosts() {}

    public void onPause() {}
    public void onResume() {}
    public void onGoingToBeReplaced() {}

    protected MainActivity getMainActivity() {
        return mAccountBase.getMainActivity();
    }
    protected void showSubmenu(int submenu) {
        mAccountBase.showSubmenu(submenu);
    }
    protected void showSubmenu(int submenu, Object... args) {
        mAccountBase.showSubmenu(submenu, false, args);
    }
    protected void showPreviousSubmenu() {
        mAccountBase.showPreviousSubmenu();
    }

    public void onFirebaseLoginEvent(int eventId, Object... args) {}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps the listener from being registered twice if it is still on
        // the observer.
        if (mSoftKeyboardLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mSoftKeyboardLayoutListener);
            getViewTreeObserver().addOnGlobalLayoutListener(mSoftKeyboardLayoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropped before detaching so layout passes stop calling into this view; the next attach
        // adds it back.
        if (mSoftKeyboardLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mSoftKeyboardLayoutListener);
        }
        super.onDetachedFromWindow();
    }


    /**
     * Registers a layout listener while this view is attached to a window; each call replaces the
     * previously registered one.
     */
    protected void initSoftKeyboardHandler(final int threshold, final OnSizeThresholdListener listener) {
        if (mSoftKeyboardLayoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mSoftKeyboardLayoutListener);
        }
        mSoftKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindowVisibleDisplayFrame(r);

                // Example: with threshold 1200 and a last height of 1920, a keyboard leaving 1000
                // px visible fires onDisplayFrameShrank(1000); closing it to 1920 is above the
                // last 1000 and at least the max 1920, so onDisplayFrameRestored fires.
                if (r.height() < mLastVisibleRect.height() && r.height() < threshold) {
                    mIsDisplayFrameShrinked = true;
                    listener.onDisplayFrameShrank(r.height());
                }

                if (r.height() > mLastVisibleRect.height() && r.height() >= mMaxVisibleRect.height()) {
                    mIsDisplayFrameShrinked = false;
                    listener.onDisplayFrameRestored();
                }

                if (r.height() > mMaxVisibleRect.height()) {
                    mMaxVisibleRect = r;
                }

                // A new Rect is created on each pass, so the stored rects are never altered by
                // later passes.
                mLastVisibleRect = r;
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(mSoftKeyboardLayoutListener);
    }
}
