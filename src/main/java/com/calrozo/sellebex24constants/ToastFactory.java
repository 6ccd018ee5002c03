/*
 * Throttles toasts through static counters shared by every caller. A message equal to the last
 * shown one is dropped within 3 seconds. After more than five toasts in a 15-second window,
 * further toasts are dropped until the window resets. makeText shows at once and returns an object
 * whose show does nothing, matching the Toast call chain used by callers.
 */
package com.calrozo.sellebex24constants;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

public class ToastFactory {

	private static String mLastToastMessage = "";
	private static long mLastShowTime = 0;
	private static long mLastQueueTime = 0;
	private static int mToastsInQueue = 0;

	public static void initToastFactory() {
		mLastToastMessage = "";
		mLastShowTime = 0;
		mLastQueueTime = 0;
		mToastsInQueue = 0;
	}

	public static ToastFactory makeText(Context context, String message, int duration) {
		// Any non-zero duration counts as long; LENGTH_SHORT is 0 and LENGTH_LONG is 1.
		showToastParams(context, message, duration != 0, false);
		return(new ToastFactory());
	}

	public static void showToastParams(Context context, String message, boolean isLongDuration, boolean twice) {
		// Checked before the rate limit, so a dropped duplicate does not count toward the window.
		if(SystemClock.elapsedRealtime() - mLastShowTime< 3000 && message.equals(mLastToastMessage)) {
			return;
		}
		if(SystemClock.elapsedRealtime() - mLastQueueTime < 15000) {
			// The count resets to 0 on the first toast after the window expires. Six toasts pass,
			// and the seventh is dropped because the count is then 6. A twice call counts as two.
			if(mToastsInQueue > 5) {
				return;
			}
		} else {
			mToastsInQueue = 0;
			mLastQueueTime = SystemClock.elapsedRealtime();
		}
		mLastToastMessage = message;
		mLastShowTime = SystemClock.elapsedRealtime();
		++mToastsInQueue;
		if(twice) {
			++mToastsInQueue;
		}
		Toast.makeText(context, message, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		if(twice) {
			Toast.makeText(context, message, isLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing; the toast was already shown inside makeText.
	 */
	public void show() {
	}
}
