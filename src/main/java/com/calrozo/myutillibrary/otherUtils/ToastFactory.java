/*
 * Rate-limits toasts with static state shared by every caller. It drops a repeat of the last text
 * within 3 seconds and caps how many toasts are shown in each 15-second window. makeText maps a
 * duration to short or long and returns an instance only so that callers can chain calls on it.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

public class ToastFactory {

    private static String mLastToastMessage = "";
    private static long mLastShowTime = 0;
    private static long mLastQueueTime = 0;
    private static int mToastsInQueue = 0;

    public void show() {

    }

    /**
     * Clears the duplicate and window state, so the next call starts a new window.
     */
    public static void initToastFactory() {
        mLastToastMessage = "";
        mLastShowTime = 0;
        mLastQueueTime = 0;
        mToastsInQueue = 0;
    }

    public static void showToastParams(Context context, String text, boolean isLongDuration, boolean rampage) {
        // A null text throws a NullPointerException here.
        if (SystemClock.elapsedRealtime() - mLastShowTime < 3000 && text.equals(mLastToastMessage)) {
            return;
        }

        // When a window expires, the counter is reset and this call is always shown. Otherwise
        // calls keep passing while the counter is at most 5. For example, after six single toasts
        // the counter is 6, so a seventh in the same window is dropped.
        if(SystemClock.elapsedRealtime() - mLastQueueTime >= 15000) {
            mToastsInQueue = 0;
            mLastQueueTime = SystemClock.elapsedRealtime();
        } else if (mToastsInQueue > 5) {
            return;
        }
        mLastToastMessage = text;
        mLastShowTime = SystemClock.elapsedRealtime();
        mToastsInQueue += 1;
        // A rampage call shows the toast twice and counts as two.
        if(rampage) {
            mToastsInQueue += 1;
        }
        Toast.makeText(context, text, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        if(rampage) {
            Toast.makeText(context, text, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    // in case duration is 0 then short toast, otherwise show long toast
    public static ToastFactory makeText(Context context, String text, int duration) {
        // Toast.LENGTH_SHORT is 0, so any other value, including Toast.LENGTH_LONG, gives a long
        // toast.
        boolean isLongDuration = (duration == 0) ? false : true;
        showToastParams(context, text, isLongDuration,false);
        // The toast has already been shown, and show() on the returned instance does nothing.
        return new ToastFactory();
    }
}
