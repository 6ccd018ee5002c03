/*
 * Abstract base for the app's main structure, holding the activity, a server worker, the preset
 * list and download workers, and the current menu. Subclasses supply menu display, crash-report
 * keys, ads state and preset/lesson loading. The download methods go through the queue given in
 * setPresetWorkers, so that call must come before them. onDestroy drops every reference, and
 * isFinished then reports true, which makes displayMessageOnUiThread do nothing.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine.PresetsDownloadQueue;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine.PresetsListWorker;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.ToastFactory;
import com.calrozo.sellebex24presets.PresetConfigInfo;

public abstract class AppStructure {
    private ServerWorker mServerWorker;
    private Context mContext;
    private Activity mActivity;
    private PresetsDownloadQueue mPresetsDownloadQueue;
    private PresetsListWorker mPresetsListWorker;
    private UpdatableMenu mCurrentMenu;

    /**
     * The activity serves as both the Context and the Activity, so getContext and getActivity
     * return the same object until onDestroy.
     */
    public AppStructure(Activity activity, ServerWorker serverWorker){
        mContext = activity;
        mActivity = activity;
        mServerWorker = serverWorker;
    }

    public abstract void showMenu(int menuId, Object...args);

    public abstract void addDownloadedPresetToFeedbackWorker();

    public abstract void onIsAdsRemovedValueReceived();

    public abstract void loadPresetAndLesson(String presetId, String lessonId);

    public abstract void notifyPresetDownloadDialogOnError(String errorMessage);

    public void addPresetDownloadToQueue(PresetConfigInfo presetConfigInfo){
        mPresetsDownloadQueue.addDownload(presetConfigInfo);
    }

    public void cancelCurrentDownload(){
        mPresetsDownloadQueue.cancelDownload(mPresetsDownloadQueue.getCurrentDownloadPresetId());
    }

    protected abstract void crashlyticsSetString(String key, String value);

    /**
     * Checks finish state twice because the posted runnable may run after the activity has
     * finished or onDestroy has cleared it.
     */
    public void displayMessageOnUiThread(final String message){
        if (!isFinished()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinished()) {
                        MiscUtils.log(message, false);
                        ToastFactory.makeText(getContext(), message, 1).show();
                    }
                }
            });
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getContext(){
        return mContext;
    }

    public UpdatableMenu getCurrentFragment(){
        return mCurrentMenu;
    }

    public int getDownloadProgress(){
        return mPresetsDownloadQueue.getCurrentDownloadProgress();
    }

    public ServerWorker getServerWorker() {
        return mServerWorker;
    }

    public SharedPreferences getSharedPreferences(){
        return mActivity.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * An absent id falls back to the empty string and yields false; the id is also recorded under
     * a crash-report key whether empty or not.
     */
    public boolean haveUserBeenLoggedIn(){
        SharedPreferences sharedPreferences = this.getSharedPreferences();
        String id = sharedPreferences.getString("user_id", "");
        crashlyticsSetString("Last logged in user id", id);
        return !id.equals("");
    }

    public boolean isFinished(){
        return (mActivity == null || mActivity.isFinishing());
    }

    /**
     * The server worker gets its own onDestroy before being released; the other references are
     * only set to null.
     */
    public void onDestroy(){
        mContext = null;
        mActivity = null;
        mCurrentMenu = null;
        if (mServerWorker != null) {
            mServerWorker.onDestroy();
            mServerWorker = null;
        }
        mPresetsDownloadQueue = null;
        mPresetsListWorker = null;
    }

    public void setCurrentFragment(UpdatableMenu menuFragment){
        mCurrentMenu = menuFragment;
    }

    public void setPresetWorkers(PresetsListWorker presetsListWorker,
                                   PresetsDownloadQueue presetsDownloadQueue){
        mPresetsDownloadQueue = presetsDownloadQueue;
        mPresetsListWorker = presetsListWorker;
    }
}
