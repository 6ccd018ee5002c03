/*
 * Screen shown after a password-reset email is sent. The toolbar's navigation icon and the back
 * key both open submenu 1, while the back-to-sign-in button opens submenu 6.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class AccountFirebaseRestorePasswordEmailSentSubmenu extends AccountAbstractSubmenu {
    private Toolbar mToolbar;
    private Button mBackToSignIn;
    private FirebaseLoginWorker mFirebaseLoginWorker;

    public AccountFirebaseRestorePasswordEmailSentSubmenu(Context context, AccountMenuBase accountMenuBase) {
        super(context, accountMenuBase);

        LayoutInflater.from(context).inflate(R.layout.firebase_login_forgot_password_email_sent, this);

        mToolbar = findViewById(R.id.firebase_reset_password_email_sent_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmenu(1);
            }
        });

        mBackToSignIn = findViewById(R.id.firebase_reset_password_email_sent_back_to_sign_in);
        // Tinting recolors the button with the light main background color while keeping its
        // drawable shape.
        MiscUtils.setViewBackgroundTint(mBackToSignIn, getResources().getColor(R.color.ldp_main_background_light));
        mBackToSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseLoginWorker = ((MainApplication) getMainActivity().getApplication()).getFirebaseLoginWorker();
                showSubmenu(6);
            }
        });
    }

    @Override
    public boolean onBackClick() {
        // Back always goes to submenu 1 rather than the previous submenu, and the press is
        // reported as handled.
        showSubmenu(1);
        return true;
    }
}
