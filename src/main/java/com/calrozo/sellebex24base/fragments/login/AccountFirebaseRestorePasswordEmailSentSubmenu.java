/*
 * Confirmation screen shown after a password-reset email is sent. The toolbar arrow and the back
 * press both go to submenu 1, and the button returns to submenu 6, the same email sign-in screen
 * that the main sign-in screen opens.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class AccountFirebaseRestorePasswordEmailSentSubmenu extends AccountAbstractSubmenu {

    private Toolbar mToolbar;
    private Button mBackToSignIn;
    private FirebaseLoginWorker mFirebaseLoginWorker;



    public AccountFirebaseRestorePasswordEmailSentSubmenu(Context context, AccountMenuBase containerView) {
        super(context, containerView);

        View view = inflate(context, R.layout.firebase_login_forgot_password_email_sent, this);

        mToolbar = (Toolbar) view.findViewById(R.id.firebase_reset_password_email_sent_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same target as onBackClick, so the arrow and the hardware back press act alike.
                showSubmenu(1);
            }
        });

        mBackToSignIn = (Button) findViewById(R.id.firebase_reset_password_email_sent_back_to_sign_in);

        // Tints the button background with the light main background color instead of replacing
        // its drawable.
        MiscUtils.setViewBackgroundTint(mBackToSignIn, getResources().getColor(R.color.ldp_main_background_light));
        mBackToSignIn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                MainApplication application = (MainApplication) getMainActivity().getApplication();
                mFirebaseLoginWorker = application.getFirebaseLoginWorker();
                showSubmenu(6);
            }
        });
    }

    @Override
    public boolean onBackClick() {
        // Returns true so the container does not apply its own back handling on top of this
        // navigation.
        showSubmenu(1);
        return true;
    }
}
