/*
 * Downloads a JSON list of banners on one looper thread and drives a registered flipper from a
 * second looper thread that reposts its tick every 9000 ms. If the download fails, it builds two
 * placeholder entries with the default link and name. On success it parses each object, keeps an
 * optional postId and orders the entries by descending orderBy. Each tick, while a flipper is
 * registered and a config exists, posts to the activity's UI thread to populate the flipper, which
 * has effect only the first time, and to auto-advance unless the flipper reports a scroll since
 * the last check. The ticks and register, unregister and onDestroy all hold mMutex, and onDestroy
 * quits both loopers.
 */
package com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper;

import android.os.Handler;
import android.os.Looper;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.SimpleFileDownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuImageFlipperWorkerMaterial {
    private boolean mIsUsingDefaultConfig = true;
    private static final String DEFAULT_LINK = "http://www.youtube.com/user/examplechannel?sub_confirmation=1";
    private static final String DEFAULT_NAME = "Welcome banner";

    int mCurrentImageIndex = -1;

    private MainMenuImageFlipperConfig[] mImageConfig = null;

    private boolean[] mImageReady = null;
    /**
     * Held while the downloaded array is parsed, assigned and sorted.
     */
    private final Object mImageConfigMutex = new Object();

    /**
     * Serializes each tick with register, unregister and destroy, so mFlipper and the threads
     * cannot change halfway through a tick.
     */
    private final Object mMutex = new Object();

    private MainMenuImageFlipperMaterial mFlipper = null;

    private volatile boolean mIsSweptLeftToRight = false;

    /**
     * Two separate loopers, so a slow download never delays the UI ticks.
     */
    LooperThread mUiUpdateThread;
    LooperThread mDownloadThread;

    private MainActivity mActivity;

    public MainMenuImageFlipperWorkerMaterial(MainActivity activity){
        mActivity = activity;
        mUiUpdateThread = new LooperThread();
        mUiUpdateThread.start();

        mImageReady = new boolean[1];
        mImageReady[0] = false;

        mDownloadThread = new LooperThread();
        mDownloadThread.start();
        // May be posted before the thread's Handler exists; LooperThread buffers the post until
        // run() sets up the looper.
        mDownloadThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                downloadImageConfig();
            }
        });
    }

    private void downloadImageConfig(){
        // Runs on the download thread; a null result is treated as failure.
        String str = SimpleFileDownloader.downloadTextFileRequest(Settings.LDP_IMAGE_FLIPPER_CONFIG_FILE_URL);
        if(str == null){
            MiscUtils.log("Error while loading image flipper config", true);

            // Two placeholder entries share id 1 and the default link and name; their imageLarge
            // stays null.
            mImageConfig = new MainMenuImageFlipperConfig[2];
            for(int i=0; i<mImageConfig.length; i++){
                mImageConfig[i] = new MainMenuImageFlipperConfig();
                mImageConfig[i].id = 1;
                mImageConfig[i].postId = 0;
                mImageConfig[i].orderBy = 1;
                mImageConfig[i].link = DEFAULT_LINK;
                mImageConfig[i].name = DEFAULT_NAME;
            }

            mIsUsingDefaultConfig = true;
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(str);
            synchronized (mImageConfigMutex) {
                // Parsed into a local array and published only after every object parses, so a
                // JSONException partway through leaves mImageConfig as it was.
                MainMenuImageFlipperConfig[] config = new MainMenuImageFlipperConfig[jsonArray.length()];
                mImageReady = new boolean[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    MainMenuImageFlipperConfig conf = new MainMenuImageFlipperConfig();
                    JSONObject obj = jsonArray.getJSONObject(i);
                    conf.id = obj.getInt("id");
                    conf.name = obj.getString("name");
                    conf.imageLarge = obj.getString("imageLarge");
                    conf.imageSmall = obj.getString("imageSmall");
                    conf.link = obj.getString("link");
                    conf.orderBy = obj.getInt("orderBy");
                    // postId is optional; when it is missing, the field keeps 0 and the card opens
                    // its link.
                    if(obj.has("postId")){
                        conf.postId = obj.getInt("postId");
                    }
                    config[i] = conf;
                }
                mImageConfig = config;
                sortArrayByOrderBy();
                mIsUsingDefaultConfig = false;
            }
            MiscUtils.log("Downloaded config for " + jsonArray.length() + " menu top images", false);
        } catch (JSONException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            MiscUtils.log("Error while processing image flipper config", true);
            e.printStackTrace();
        }
    }

    /**
     * Orders entries by descending orderBy: each pass picks the smallest value not yet taken, and
     * the copy back reverses them, e.g. 1,5,3 becomes 5,3,1.
     */
    public void sortArrayByOrderBy() {
        MainMenuImageFlipperConfig[] tmpArray = new MainMenuImageFlipperConfig[mImageConfig.length];
        boolean[] taken = new boolean[mImageConfig.length];
        for(int j=0; j<tmpArray.length; j++){
            int smallestMin = Integer.MAX_VALUE;
            int smallestIndex = -1;
            for(int i=0; i<mImageConfig.length; i++){
                // The smallestIndex < 0 test takes the first untaken entry whatever its value, so
                // entries equal to Integer.MAX_VALUE are still placed. The strict < keeps the
                // earliest index among ties, and the reversal then puts tied entries in reverse
                // input order, e.g. two entries with orderBy 2 at indexes 0 and 1 end up as 1, 0.
                if(!taken[i] && (smallestIndex < 0 || mImageConfig[i].orderBy < smallestMin)){
                    smallestMin = mImageConfig[i].orderBy;
                    smallestIndex = i;
                }
            }
            tmpArray[j] = mImageConfig[smallestIndex];
            taken[smallestIndex] = true;
        }
        for(int k=0; k<mImageConfig.length; k++){
            // Copies tmpArray back from its end, turning the ascending picks into descending
            // order.
            mImageConfig[k] = tmpArray[tmpArray.length-1-k];
        }
    }

    private void updateUi(){
        // A null flipper, after unregister or destroy, ends the tick chain because nothing is
        // reposted.
        if(mFlipper == null){
            return;
        }
        // The next tick is scheduled before the config check, so polling continues every 9000 ms
        // while the download is still pending.
        mUiUpdateThread.postRunnableDelayed(mUpdateUiRunnable, 9000);
        if(mImageConfig==null){
            return;
        }
        // UI work runs only on the activity's main thread; a finishing or cleared activity skips
        // this tick, but the next one is already queued.
        if(mActivity!=null && !mActivity.isFinishing()){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread because the flipper can be unregistered
                    // between posting and running.
                    if(mFlipper!=null && mImageConfig!=null) {
                        mFlipper.populateRecyclerView(mImageConfig);
                        // A scroll since the last check skips this auto-advance; the next tick
                        // tries again.
                        boolean isUserInteraction = mFlipper.checkScrollFlag();
                        if(!isUserInteraction) {
                            mFlipper.scrollToNextPosition();
                        }
                    }
                }
            });
        }
    }

    /**
     * One shared instance, so cancelRunnables on the UI thread removes its pending delayed post.
     */
    private Runnable mUpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mMutex) {
                updateUi();
            }
        }
    };

    /**
     * Removes pending work on both threads and quits their loopers, then drops the threads,
     * activity and flipper.
     */
    public void onDestroy(){
        synchronized (mMutex) {
            if (mDownloadThread != null) {
                mDownloadThread.cancelRunnables();
                mDownloadThread.quitLooper();
            }
            mUiUpdateThread.cancelRunnables();
            mUiUpdateThread.quitLooper();
            mDownloadThread = null;
            mUiUpdateThread = null;
            mActivity = null;
            mFlipper = null;
        }
    }

    private void findNextCurrentImageIndex(){
        if(mIsSweptLeftToRight){
            mCurrentImageIndex++;
            if(mCurrentImageIndex >=mImageConfig.length){
                mCurrentImageIndex = 0;
            }
        }
        else{
            mCurrentImageIndex--;
            if(mCurrentImageIndex < 0){
                mCurrentImageIndex = mImageConfig.length-1;
            }
        }
    }

    /**
     * Resets the index and posts an immediate tick; from then on updateUi reschedules itself.
     */
    public void registerMainMenuImageFlipper(MainMenuImageFlipperMaterial flipper){
        synchronized (mMutex) {
            mFlipper = flipper;
            mCurrentImageIndex = -1;
            mUiUpdateThread.postRunnable(mUpdateUiRunnable);
        }
    }

    /**
     * Clearing mFlipper stops the chain, and cancelRunnables removes the pending tick. The threads
     * stay alive, so a later register can restart the chain.
     */
    public void unRegisterMainMenuImageFlipper(){
        synchronized (mMutex) {
            mFlipper = null;
            if(mUiUpdateThread != null){
                mUiUpdateThread.cancelRunnables();
            }
        }
    }

    /**
     * A thread with its own Looper. Posts made before run() creates the Handler are buffered with
     * their delays and replayed once the Handler exists. A quit requested earlier takes effect
     * right after that replay. The handler and the buffers are only touched under mutex.
     */
    class LooperThread extends Thread {
        private Handler mHandler = null;
        private final Object mutex = new Object();
        private ArrayList<Runnable> runnables = new ArrayList<Runnable>();
        private ArrayList<Integer> delays = new ArrayList<Integer>();
        private boolean mQuit = false;

        public LooperThread() {}

        @Override
        public void run() {
            Looper.prepare();
            // low priority background thread
            Thread.currentThread().setPriority(2);
            mHandler = new Handler();
            synchronized (mutex){
                // Buffered posts are replayed in order; each delay counts from this moment, not
                // from when the post was made.
                for(int i=0; i<runnables.size(); i++){
                    mHandler.postDelayed(runnables.get(i), delays.get(i));
                }
                runnables.clear();
                delays.clear();
                // quitLooper ran before the Handler existed, so the looper is quit here and loop()
                // returns instead of running.
                if(mQuit){
                    Looper.myLooper().quit();
                }
            }
            Looper.loop();
        }

        public void postRunnable(Runnable runnable){
            synchronized (mutex){
                if(mHandler==null){
                    runnables.add(runnable);
                    delays.add(0);
                }
                else{
                    mHandler.post(runnable);
                }
            }
        }

        public void postRunnableDelayed(Runnable runnable, int delayMillis){
            synchronized (mutex){
                if(mHandler==null){
                    runnables.add(runnable);
                    delays.add(delayMillis);
                }
                else{
                    mHandler.postDelayed(runnable, delayMillis);
                }
            }
        }
        public void cancelRunnables(){
            synchronized (mutex){
                runnables.clear();
                delays.clear();
                if(mHandler != null){
                    // removeCallbacksAndMessages(null) removes every pending callback and message
                    // on this handler, including delayed ones.
                    mHandler.removeCallbacksAndMessages(null);
                }
            }
        }

        /**
         * Quitting drops messages not yet delivered; a runnable that is already running finishes
         * first.
         */
        private void quitLooper(){
            synchronized (mutex){
                mQuit = true;
                if(mHandler != null){
                    mHandler.getLooper().quit();
                }
            }
        }
    }
}
