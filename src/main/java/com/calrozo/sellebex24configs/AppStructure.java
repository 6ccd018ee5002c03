/*
 * Abstract base that a subclass extends to hold the activity, the server worker, the preset
 * download queue and list worker, and the menu now shown. The preset workers arrive later through
 * setPresetWorkers, so the download methods need that call first. onDestroy drops these references
 * under the mutex, after which getContext and getActivity return null and isFinished returns true.
 * Subclasses supply preset loading, menu display and reporting hooks.
 */
package com.calrozo.sellebex24configs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.calrozo.sellebex24configs.presetsEngine.PresetsDownloadQueue;
import com.calrozo.sellebex24configs.presetsEngine.PresetsListWorker;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

public abstract class AppStructure {

    private Context mContext;
    private Activity mActivity;
    private ServerWorker mServerWorker;
    private PresetsDownloadQueue mPresetsDownloadQueue;
    private PresetsListWorker mPresetsListWorker;
    private UpdatableMenu mCurrentMenu;
    private int mCurrentMenuType;

    /**
     * Lock shared by onDestroy and the context and activity getters, so those reads never
     * interleave with teardown.
     */
    private final Object mutex = new Object();

    public AppStructure(Activity activity, ServerWorker serverWorker) {
        mContext = activity;
        mActivity = activity;
        mServerWorker = serverWorker;
    }

    /**
     * Must run before addPresetDownloadToQueue or any download getter, since until then the queue
     * field is null.
     */
    public void setPresetWorkers(PresetsListWorker presetsListWorker, PresetsDownloadQueue presetsDownloadQueue) {
        mPresetsDownloadQueue = presetsDownloadQueue;
        mPresetsListWorker = presetsListWorker;
    }

    public void addPresetDownloadToQueue(PresetConfigInfo presetConfigInfo) {
        mPresetsDownloadQueue.addDownload(presetConfigInfo);
    }

    public int getDownloadProgress() {
        return mPresetsDownloadQueue.getCurrentDownloadProgress();
    }

    public String getDownloadPresetId() {
        return mPresetsDownloadQueue.getCurrentDownloadPresetId();
    }

    public void cancelCurrentDownload() {
        // Cancels by the id the queue reports as current, so whichever download is active at call
        // time is the one stopped.
        mPresetsDownloadQueue.cancelDownload(mPresetsDownloadQueue.getCurrentDownloadPresetId());
    }

    public abstract void loadPresetAndLesson(String presetId, String lessonId);
    public abstract void addDownloadedPresetToFeedbackWorker();
    public abstract void cancelLoadingPresetIntoSoundPool();
    public abstract void notifyPresetDownloadDialogOnError(String errorMessage);
    public abstract void showMenu(int menuType, Object... params);
    public abstract void onIsAdsRemovedValueReceived();
    protected abstract void crashlyticsSetString(String key, String value);

    public void onDestroy() {
        synchronized (mutex) {
            mContext = null;
            mActivity = null;
            mCurrentMenu = null;
            if (mServerWorker != null) {
                // The server worker is shut down here, not just dropped. The null check keeps a
                // second onDestroy from calling it again.
                mServerWorker.onDestroy();
                mServerWorker = null;
            }
            mPresetsDownloadQueue = null;
            mPresetsListWorker = null;
        }
    }

    public Context getContext() {
        synchronized (mutex) {
            return mContext;
        }
    }

    public Activity getActivity() {
        synchronized (mutex) {
            return mActivity;
        }
    }

    public boolean isFinished() {
        synchronized (mutex) {
            // A null activity means onDestroy already ran. Either that or a finishing activity
            // counts as finished.
            return  (null == mActivity) || mActivity.isFinishing();
        }
    }

    public SharedPreferences getSharedPreferences() {
        // Reads the activity without the lock, so it must be called before onDestroy clears it.
        return mActivity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
    }

    public ServerWorker getServerWorker() {
        return mServerWorker;
    }

    public void displayMessageOnUiThread(final String message) {
        if (isFinished()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the runnable runs later on the UI thread, and the activity
                // may have been destroyed or started finishing after it was posted.
                if (isFinished()) {
                    return;
                }
                MiscUtils.log(message, false);
                ToastFactory.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Not guarded by the mutex. onDestroy clears the menu but leaves the stored type as it was.
     */
    public void setCurrentFragment(UpdatableMenu newMenu, int menuType) {
        mCurrentMenu = newMenu;
        mCurrentMenuType = menuType;
    }

    public UpdatableMenu getCurrentFragment() {
        return mCurrentMenu;
    }

    public int getCurrentFragmentType() {
        return mCurrentMenuType;
    }

    public boolean haveUserBeenLoggedIn() {
        // Logged-in state is taken from whether local user data has been initialized, not from the
        // server worker.
        return LocalUserData.isInitialized();
    }

}
