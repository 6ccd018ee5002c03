package com.calrozo;

/**
 * The app implements these callbacks to receive throwable names, log messages and tracking events.
 */
public abstract class OnTrackAnalyticsListener
{
	/**
	 * Log exception
	 * @param throwableName
	 */
	public abstract void crashlyticsLogThrowable(String throwableName);

    /**
     * Log message
     * @param msg
     * @param isVerbose
     */
    public abstract void crashlyticsLog(String msg, boolean isVerbose);

    /**
	 * Tracking method
	 * @param actionName
	 * @param label
	 */
    public abstract void onTrackAnalytics(String actionName, String label, boolean doTrackInternalTransaction);
}
