/*
 * Shows a read-only account screen for the signed-in user, with an avatar, a name and a coin
 * count, plus a toolbar edit action (submenu 9) and a get-more-coins button (fragment 4). On
 * creation it fills the view from the shared FirebaseLoginWorker and, unless told not to, asks the
 * server for fresh user data once per instance. Base-class server callbacks and every login event
 * re-read the worker and the main activity to refresh the view and the progress bar.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

public class AccountFirebaseSignedInUserViewSubmenu extends AccountAbstractSubmenu {

    private Toolbar mToolbar;
    private FirebaseLoginWorker mFirebaseLoginWorker;

    private WebImageView mAvatar;
    private TextView mUserName;
    private TextView mUserCoins;
    private Button mGetMoreCoins;

    private ProgressBar mProgressBar;

    /**
     * Guards the server request so it is sent at most once; the constructor sets it to true up
     * front when bUpdateUserDataFromServer is false, which means no request is ever sent.
     */
    private boolean mGetUserDataRequestWasSent = false;

    public AccountFirebaseSignedInUserViewSubmenu(Context context, AccountMenuBase containerView, boolean bUpdateUserDataFromServer) {
        super(context, containerView);

        View v = inflate(context, R.layout.firebase_login_signed_in_user_view, this);

        if(!bUpdateUserDataFromServer){
            mGetUserDataRequestWasSent = true;
        }

        mToolbar = (Toolbar) v.findViewById(R.id.firebase_signed_in_user_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back, both from the navigation icon and from onBackClick, leaves the account
                // menu instead of returning to a previous submenu.
                mAccountBase.exitFromAccountMenu();
            }
        });

        mToolbar.inflateMenu(R.menu.toolbar_account_signed_in);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == R.id.toolbar_edit_button) {
                    showSubmenu(9);
                }

                return true;
            }
        });

        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        mAvatar = (WebImageView)findViewById(R.id.firebase_signed_in_user_avatar);
        mUserName = (TextView)findViewById(R.id.firebase_signed_in_user_name);
        mUserCoins = (TextView)findViewById(R.id.firebase_signed_in_user_coins);
        mGetMoreCoins = (Button)findViewById(R.id.firebase_signed_in_user_get_more_coins);
        // The get-more-coins button is tinted with the main light color.
        MiscUtils.setViewBackgroundTint(mGetMoreCoins, getResources().getColor(R.color.ldp_pd24_color_main_light));

        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidemenu_logo);
        mAvatar.setLoadingDrawable(new BitmapDrawable(ImageProcessingUtils.makeCircleBitmap(bitmap)));

        mGetMoreCoins.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().replaceFragment(4, false);
            }
        });

        mProgressBar = (ProgressBar)findViewById(R.id.firebase_signed_in_user_progress_bar);

        updateUserDataUi();
        updateUserInfoFromServer();

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Info");
    }

    @Override
    public boolean onBackClick() {
        mAccountBase.exitFromAccountMenu();
        return true;
    }

    @Override
    protected void onUserLoginSuccess() {

    }

    /**
     * If another server task is running, the request is deferred without setting the flag. It is
     * retried only from the else branch of onServerWorkerTaskCompleted, that is, after a failed or
     * type-6 completion.
     */
    private void updateUserInfoFromServer() {
        if(!mGetUserDataRequestWasSent) {
            if (!getMainActivity().isServerWorkerTaskInProgress()){
                mGetUserDataRequestWasSent = true;
                mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
                // Called right after sending, so the progress bar can appear at once if the worker
                // or the server worker already reports activity.
                updateProgressBarState();
            }
        }
    }

    @Override
    protected void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {
        // A successful non-type-6 task refreshes the view; any other completion gives the pending
        // data request another chance instead.
        if(result.getTaskResult() == 1 && result.getTaskType() != 6) {
            updateUserDataUi();
        }else{
            updateUserInfoFromServer();
        }
        updateProgressBarState();
    }

    @Override
    protected boolean onServerWorkerError(ServerWorkerTaskResult result) {
        // Errors are never consumed here and are left to the caller.
        return false;
    }

    @Override
    protected void onServerWorkerTaskStarted() {
        updateProgressBarState();
    }

    private void updateUserDataUi(){

        mAvatar.setImageUrl(mFirebaseLoginWorker.getCurrentUserAvatar(), new OnImageSetListener() {
            @Override
            public void onImageSet(final Bitmap bitmap) {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap), true);
                    }
                });
            }
        });
        mUserName.setText(mFirebaseLoginWorker.getAvailableUserName());
        // The coin count is formatted through the text_coins string, with the number passed in as
        // text; for example, 250 coins supplies "250".
        mUserCoins.setText(getResources().getString(R.string.text_coins, "" + getMainActivity().getUserCoins()));
    }

    @Override
    public void onFirebaseLoginEvent(int event, Object... args) {
        // Every event code triggers the same refresh; args are not read.
        updateUserDataUi();
        updateProgressBarState();
    }

    private void updateProgressBarState(){
        if(mFirebaseLoginWorker.isBusy() || getMainActivity().isServerWorkerTaskInProgress()){
            mProgressBar.setVisibility(VISIBLE);
        }else{
            mProgressBar.setVisibility(GONE);
        }
    }
}
