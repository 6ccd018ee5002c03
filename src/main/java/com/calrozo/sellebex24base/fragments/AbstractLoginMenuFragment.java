/*
 * Adds login-screen behaviour to the menu base. A subclass passes its login block view to
 * setLoginViewBlockContainer, which finds and tints the login button. The login UI is re-evaluated
 * whenever a server worker task starts or completes. Server worker errors are claimed or passed on
 * depending on the task type and result.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public abstract class AbstractLoginMenuFragment extends AbstractMenuFragment{

    public Button mLoginButton;

    public AbstractLoginMenuFragment(Context context) {
        super(context);
    }

    /**
     * Call this once the subclass layout is inflated, because mLoginButton stays null until then;
     * the final updateLoginUi brings the UI in line with any task already running.
     */
    protected void setLoginViewBlockContainer(View loginViewBlockContainer){
        mLoginButton = (Button) loginViewBlockContainer.findViewById(R.id.login_view_block_login_button);
        MiscUtils.setViewBackgroundTint(mLoginButton, getResources().getColor(R.color.ldp_login_button_background));
        updateLoginUi();
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult serverWorkerTaskResult) {
        super.onServerWorkerTaskCompleted(serverWorkerTaskResult);
        updateLoginUi();
    }

    /**
     * Net result: false for every non-login task. A login task returns true except when the result
     * is 2, the activity is not in a soft logout and a message is present, so during a soft logout
     * such errors are claimed here.
     */
    @Override
    public boolean onServerWorkerError(ServerWorkerTaskResult serverWorkerTaskResult) {

        // task type 1 is login, task result 2 with a message is left to other handlers
        if (serverWorkerTaskResult.getTaskType() == 1) {

            if (serverWorkerTaskResult.getTaskResult() == 2){
                if (!getMainActivity().isSoftLogout()){
                    if (serverWorkerTaskResult.getMessage() != null) {
                        return false;
                    }
                }
            }
        }

        if (serverWorkerTaskResult.getTaskType() == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void onServerWorkerTaskStarted() {
        super.onServerWorkerTaskStarted();
        updateLoginUi();
    }

    /**
     * Branches only on the activity's in-progress flag, and is called at container setup, task
     * start and task completion.
     */
    public void updateLoginUi(){

        if (getMainActivity().isServerWorkerTaskInProgress()){
            setProgressBarVisible();
        }else {
            setSignInButtonVisible();
        }
    }

    private void setSignInButtonVisible(){
    }

    private void setProgressBarVisible(){
    }
}
