/*
 * Holds four subscription product ids and the three state codes that BillingManager stores in
 * mState, starting at STATE_IDLE, and reports through its listener's onStateChanged.
 */
package com.calrozo.subscriptions.products;

public class BillingConstants {

    public static String SKU_ID_WEEK = "com.calrozo.sellebex24.subscription.oneweek1";
    public static String SKU_ID_MONTH = "com.calrozo.sellebex24.subscription.onemonth1";
    public static String SKU_ID_YEAR = "com.calrozo.sellebex24.subscription.oneyear1";
    public static String SKU_ID_WEEK_NO_TRIAL = "com.calrozo.sellebex24.subscription.oneweek2";

    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_ERROR = 3;
}
