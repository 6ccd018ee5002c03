/*
 * Decides when to show a rate-us feedback prompt, using usage counters kept in one private
 * SharedPreferences file. The constructor stamps the first-launch time and loads the lifetime
 * counters. It then runs the version check, and only after that loads the per-version counters, so
 * a version change found on this launch is already reflected in them. Each add method bumps a
 * counter in memory and writes it back, and also bumps the per-version copy while the new-version
 * flag is set. The two readiness checks test these snapshots against thresholds: the install rule
 * applies until the first-time flag is set, and the update rule applies after that.
 */
package com.calrozo.sellebex24base.workers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class FeedbackWorker {

    /**
     * Source of the preferences and the analytics context for every method. onDestroy clears it,
     * after which the preference-reading methods can no longer be called.
     */
    private Activity mActivity = null;
    /**
     * Version name from the package info; it stays null if the package lookup fails.
     */
    private String mVersionString;
    /**
     * Whole days since first launch, computed once at construction and not refreshed while this
     * object lives.
     */
    private int mDaysFromFirstLaunch = 0;
    private int mAppLaunches = 0;
    private int mPresetsDownloaded = 0;
    private int mClipsRecorded = 0;
    private boolean mIsFirstTimeCompleted = false;

    /**
     * These per-version fields mirror the lifetime ones but count from the moment a version change
     * was detected; the checks use them only while mIsNewVersion is true.
     */
    private int mDaysFromFirstLaunchNewVersion = 0;
    private boolean mIsNewVersion = false;
    private int mAppLaunchesNewVersion = 0;
    private int mPresetsDownloadedNewVersion = 0;
    private int mClipsRecordedNewVersion = 0;

    private boolean mBugNotPressed = false;

    public FeedbackWorker(Activity activity){
        mActivity = activity;

        SharedPreferences prefs = activity.getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);

        long firstLaunchTime = prefs.getLong("feedback_first_launch_time", 0);
        // Zero means no stamp is stored yet, for example on first run or after data is cleared.
        // The current time is written so that later launches measure from it.
        if(firstLaunchTime == 0){
            SharedPreferences.Editor editor = prefs.edit();
            firstLaunchTime = System.currentTimeMillis();
            editor.putLong("feedback_first_launch_time", firstLaunchTime);
            editor.apply();
        }
        // Integer division by the milliseconds in a day floors the age: 36 hours gives 1 and 23
        // hours gives 0.
        mDaysFromFirstLaunch = (int) ((System.currentTimeMillis() - firstLaunchTime) / 86400000);

        mAppLaunches = prefs.getInt("feedback_n_launches", 0);
        mPresetsDownloaded = prefs.getInt("feedback_n_presets_downloaded", 0);
        mClipsRecorded = prefs.getInt("feedback_n_clips_recorded", 0);
        mIsFirstTimeCompleted = prefs.getBoolean("feedback_is_first_time_completed", false);

        // Must run before the reads below. When it detects a version change it writes fresh
        // new-version values, and apply() updates the in-memory preferences at once, so these
        // reads see the reset counters.
        checkForNewVersion();

        long firstLaunchTimeNewVersion = prefs.getLong("feedback_first_launch_time_new_version", 0);
        // This stamp is only written together with the new-version flag set to true, so the checks
        // use this day count only when a stamp exists.
        mDaysFromFirstLaunchNewVersion = (int) ((System.currentTimeMillis() - firstLaunchTimeNewVersion) / 86400000);
        mIsNewVersion = prefs.getBoolean("feedback_is_new_version", false);
        mAppLaunchesNewVersion = prefs.getInt("feedback_n_launches_new_version", 0);
        mPresetsDownloadedNewVersion = prefs.getInt("feedback_n_presets_downloaded_new_version", 0);
        mClipsRecordedNewVersion = prefs.getInt("feedback_n_clips_recorded_new_version", 0);
    }

    /**
     * Reports the same stored first-time flag as isFirstTimeCompleted.
     */
    public boolean isAfterUpdate(){
        return mIsFirstTimeCompleted;
    }

    public String getVersionString(){
        return mVersionString;
    }

    public void onDestroy(){
        mActivity = null;
    }

    public void setLastUserAnswer(boolean answer){
        SharedPreferences prefs = mActivity.getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("feedback_last_user_answer", answer);
        editor.apply();
    }

    /**
     * Returns true when no answer has been stored yet.
     */
    public boolean getLastUserAnswer(){
        SharedPreferences prefs = mActivity.getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("feedback_last_user_answer", true);
    }



    /**
     * The constructor does not count a launch itself, so callers decide when one happened. Both
     * counters go into one editor, so a single apply() writes them together.
     */
    public void addAppLaunch(){
        ++mAppLaunches;
        SharedPreferences prefs = mActivity.getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("feedback_n_launches", mAppLaunches);

        if(mIsNewVersion) {
            ++mAppLaunchesNewVersion;
            editor.putInt("feedback_n_launches_new_version", mAppLaunchesNewVersion);
        }
        editor.apply();
    }

    /**
     * Follows the same pattern as addAppLaunch, for preset downloads.
     */
    public void addDownloadedPreset(){
        ++mPresetsDownloaded;
        SharedPreferences prefs = mActivity.getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("feedback_n_presets_downloaded", mPresetsDownloaded);

        if(mIsNewVersion) {
            ++mPresetsDownloadedNewVersion;
            editor.putInt("feedback_n_presets_downloaded_new_version", mPresetsDownloadedNewVersion);
        }
        editor.apply();
    }

    /**
     * Follows the same pattern as addAppLaunch, for recorded clips.
     */
    public void addRecordedClip(){
        ++mClipsRecorded;
        SharedPreferences prefs = mActivity.getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("feedback_n_clips_recorded", mClipsRecorded);

        if(mIsNewVersion) {
            ++mClipsRecordedNewVersion;
            editor.putInt("feedback_n_clips_recorded_new_version", mClipsRecordedNewVersion);
        }
        editor.apply();
    }

    /**
     * Ends the install phase, which switches both readiness checks to the update rule. It also
     * clears a pending new-version flag, so an update detected before this point does not lead
     * straight into an update prompt.
     */
    public void setFirstTimeIsCompleted(){
        mIsFirstTimeCompleted = true;
        SharedPreferences prefs = mActivity.getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("feedback_is_first_time_completed", mIsFirstTimeCompleted);
        editor.apply();

        if(mIsNewVersion){
            setNewVersionValue(false);
        }
    }

    public void setNewVersionCompleted(){
        setNewVersionValue(false);
    }

    /**
     * Only true resets the per-version stamp to now and the per-version counters to zero; false
     * just clears the flag and leaves the old counts stored.
     */
    public void setNewVersionValue(boolean isNewVersion){
        mIsNewVersion = isNewVersion;
        SharedPreferences prefs = mActivity.getSharedPreferences(
                "drum_pads_24_shared_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("feedback_is_new_version", mIsNewVersion);

        if(isNewVersion) {
            editor.putLong("feedback_first_launch_time_new_version", System.currentTimeMillis());
            editor.putInt("feedback_n_launches_new_version", 0);
            editor.putInt("feedback_n_presets_downloaded_new_version", 0);
            editor.putInt("feedback_n_clips_recorded_new_version", 0);
        }
        editor.apply();
    }


    /**
     * Settings rule: one full day since install, or since the update, is enough. A true result
     * also sends an analytics event, so call this only when the prompt will actually be shown.
     */
    public boolean isFeedbackViewReadyToShowOnSettings(){
        if(!mIsFirstTimeCompleted) {
            if (mDaysFromFirstLaunch >= 1) {
                //first use after some action
                GoogleAnalyticsUtil.trackRateUsShownAfterAppInstall(mActivity, mVersionString);
                return true;
            }
        }else{
            if (mIsNewVersion) {
                //after app update

                if (mDaysFromFirstLaunchNewVersion >= 1) {
                    GoogleAnalyticsUtil.trackRateUsShownAfterAppUpdate(mActivity, mVersionString);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Records rule also needs usage. After install it requires at least 2 launches, 1 preset
     * download and 2 recorded clips; after an update the clip minimum drops to 1. Like the
     * settings check, each true result logs an analytics event.
     */
    public boolean isFeedbackViewReadyToShowOnRecords(){
        if(!mIsFirstTimeCompleted) {
            if (mDaysFromFirstLaunch >= 1
                    && mAppLaunches >= 2
                    && mPresetsDownloaded >= 1
                    && mClipsRecorded >= 2) {
                //first use after some action
                GoogleAnalyticsUtil.trackRateUsShownAfterAppInstall(mActivity, mVersionString);
                return true;
            }
        }else{
            if (mIsNewVersion) {
                //after app update
                if (mDaysFromFirstLaunchNewVersion >= 1
                        && mAppLaunchesNewVersion >= 2
                        && mPresetsDownloadedNewVersion >= 1
                        && mClipsRecordedNewVersion >= 1) {
                    GoogleAnalyticsUtil.trackRateUsShownAfterAppUpdate(mActivity, mVersionString);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares the installed versionName with the one stored last time. An empty stored value
     * means no version was ever recorded, so the current one is stored and treated as unchanged,
     * which keeps a fresh install from counting as an update. A different value is stored and
     * starts a new-version period.
     */
    private void checkForNewVersion(){
        try {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            String versionString = pInfo.versionName;
            mVersionString = versionString;
            MiscUtils.log("Feedback worker: version is "+versionString, false);

            SharedPreferences prefs = mActivity.getSharedPreferences(
                    "drum_pads_24_shared_preferences",
                    Context.MODE_PRIVATE);

            String oldVersionString = prefs.getString("feedback_last_version_string", "");
            if (oldVersionString.equals("")){
                writeVersionString(prefs, versionString);
                oldVersionString = versionString;
                MiscUtils.log("Feedback worker: first launch (or after data wipe) detected", false);
            }

            if (!versionString.equals(oldVersionString)){
                writeVersionString(prefs, versionString);
                setNewVersionValue(true);
                MiscUtils.log("Feedback worker: new version detected. Old version string: "+
                    oldVersionString+", current version: "+versionString, false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup only produces a log entry: mVersionString stays null and no
            // version change is recorded.
            MiscUtils.log("Exception: "+e.getMessage(), true);
            e.printStackTrace();
        }
    }

    private void writeVersionString(SharedPreferences prefs, String versionString){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("feedback_last_version_string", versionString);
        editor.apply();
    }

    public boolean isFirstTimeCompleted(){
        return mIsFirstTimeCompleted;
    }
}
