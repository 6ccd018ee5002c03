/*
 * Base class for the app's screens, which are FrameLayouts hosted by MainActivity rather than
 * framework fragments. Workers deliver callbacks through onEventTriggered, which maps numeric
 * event types to overridable hooks. Most hooks are empty; the server and login hooks refresh the
 * drawer's user info. Back navigation first tries the tutorial, then the drawer, and otherwise
 * asks the activity to replace the screen; the back stack can be restored from a comma-separated
 * Bundle string.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.tutorial.TutorialWorker;
import com.calrozo.sellebex24base.videoFeed.VideoFeedInfo;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24configs.UpdatableMenu;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.ArrayList;

public abstract class AbstractMenuFragment extends FrameLayout implements UpdatableMenu{

    public AbstractMenuFragment(Context context) {
        super(context);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    public void onBillingWorkerInitializationCompleted() {

    }

    public void onUserLoggedOut() {

    }

    public void onUserLoginSuccess() {
        getMainActivity().updateDrawerMenuUserInfo();
    }

    public void onGoingToBeReplaced(boolean isForGoBack) {

    }

    /**
     * Always returns true, so the caller treats back as consumed. An open tutorial is closed
     * first. Otherwise, if the drawer was open, currentFragment is handed back to the activity's
     * back stack. Only when neither closes does the activity replace the screen with
     * currentFragment.
     */
    @Override
    public boolean onBackPressed(int currentFragment) {

        if (getTutorialWorker().tryCloseTutorial()){
            return true;
        }else if (getMainActivity().tryCloseDrawerMenu()) {
            getMainActivity().returnFragmentToBackStack(currentFragment);

            return true;
        }else {
            getMainActivity().replaceFragment(currentFragment, true);
            return true;
        }
    }

    /**
     * The drawer is checked before popPreviousFragmentType, so a click that only closes the drawer
     * leaves the back stack untouched. Otherwise the popped type becomes the screen passed to
     * onBackPressed.
     */
    public OnClickListener getDefaultOnClickBackListener(){
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.log("fragment on default back click listener", false);

                if (getMainActivity().tryCloseDrawerMenu()){
                    return;
                };

                onBackPressed(getMainActivity().popPreviousFragmentType());

            }
        };
    }

    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult serverWorkerTaskResult) {
        getMainActivity().updateDrawerMenuUserInfo();
    }

    public void onServerWorkerTaskStarted() {
        getMainActivity().updateDrawerMenuUserInfo();
    }

    /**
     * For event type 2 this boolean is what onEventTriggered returns; false here means the error
     * is not claimed.
     */
    public boolean onServerWorkerError(ServerWorkerTaskResult serverWorkerTaskResult) {
        getMainActivity().updateDrawerMenuUserInfo();
        return false;
    }

    public boolean onPresetsListWorkerTaskCompleted(){
        return false;
    };

    public boolean onPresetsListWorkerTaskSuccess(PresetsDataSet presetsDataSet){
        getMainActivity().getPadsScreen().updateTopMenuNewPresetsLabel(getMainActivity().getNewPresetsCount());
        return false;
    };

    public void onExternalStoragePermissionGranted(Bundle savedInstance) {

    }

    public void onPresetCoverImageProvidedByUser(Bitmap coverBitmap) {

    }

    public void onVideoFeedDataCacheUpdated(VideoFeedInfo videoFeedInfo) {

    }

    public void onVideoFeedBitmapCacheUpdated(String videoId) {

    }

    public void onVideoFeedPlaylistUpdated(ArrayList<VideoFeedInfo> resultArray) {

    }

    public void onVideoFeedWorkerResourceUpdated(ArrayList<VideoFeedInfo> resultArray, int taskResult) {

    }

    public void onFirebaseLoginEvent(int eventType, Object... eventArguments) {

    }

    /**
     * Only event 2 yields a value, the Boolean from onServerWorkerError; every other type,
     * including unknown ones, returns null. Events 1, 2 and 6 cast eventArguments[0], so a missing
     * or wrongly typed argument throws.
     */
    @Override
    public Object onEventTriggered(int eventType, Object... eventArguments) {

        switch (eventType){

            case 1: onServerWorkerTaskCompleted((ServerWorkerTaskResult) eventArguments[0]); break;

            case 2: return onServerWorkerError((ServerWorkerTaskResult)eventArguments[0]);

            case 3: onServerWorkerTaskStarted(); break;

            case 4: onUserLoginSuccess(); break;

            // The boolean this hook returns is discarded here.
            case 5: onPresetsListWorkerTaskCompleted(); break;

            case 6: onPresetsListWorkerTaskSuccess(((PresetsDataSet)eventArguments[0])); break;

            case 7: onPresetDownloadCompleted(); break;

            default: break;
        }

        return null;
    }

    /**
     * Casts the view's context, so these screens must be created with a MainActivity context, or
     * every helper that calls this throws ClassCastException.
     */
    public MainActivity getMainActivity(){
        return ((MainActivity)getContext());
    }

    public void onSaveInstanceState(Bundle savedInstanceState){

    }

    /**
     * Splits the "backstack" entry on commas and strips spaces; entries that do not parse are
     * logged and skipped. Example: "4, 7,x" restores [4, 7] and logs x once.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState){
        if (savedInstanceState == null){
            return;
        }

        if (savedInstanceState.getString("backstack") != null){
            ArrayList<Integer> backStack = new ArrayList<>();
            String[] backStackArray = savedInstanceState.getString("backstack").split(",");
            for (int i = 0; i < backStackArray.length; i++){
                try {
                    backStack.add(Integer.parseInt(backStackArray[i].replaceAll(" ", "")));
                }catch (NumberFormatException exception){
                    MiscUtils.log("Error restoring backstack value: " + backStackArray[i], true);
                }
            }

            getMainActivity().restoreBackStack(backStack);
        }
    }

    /**
     * The inflated layout must contain menu_title_button_back; here that button opens the drawer
     * instead of going back.
     */
    protected void setupMenuButtonForDrawerLayout(){
        ImageButton leftMenuButton = (ImageButton)findViewById(R.id.menu_title_button_back);
        leftMenuButton.setOnClickListener(view -> getMainActivity().openDrawerMenu());
    }

    protected void setupTitleBarNavigationClickListener(Toolbar profileToolbar){
        profileToolbar.setNavigationOnClickListener(view -> defaultTitleBarNavigationClickAction());
    }

    protected void defaultTitleBarNavigationClickAction(){
        getMainActivity().openDrawerMenu();
    }

    /**
     * Works only when the application object is a MainApplication.
     */
    public TutorialWorker getTutorialWorker(){
        return ((MainApplication) getMainActivity().getApplication()).getTutorialWorker();
    }

    public void onPresetDownloadCompleted() {

    }
}
