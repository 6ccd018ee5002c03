/*
 * Login-info submenu that inflates its layout and offers only a way back: both the toolbar's
 * navigation icon and the back key return to the previously shown submenu.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;

public class AccountFirebaseLoginInfoSubmenu extends AccountAbstractSubmenu {
    private Toolbar mToolbar;

    public AccountFirebaseLoginInfoSubmenu(Context context, AccountMenuBase accountMenuBase) {
        super(context, accountMenuBase);

        LayoutInflater.from(context).inflate(R.layout.firebase_login_info_view, this);

        mToolbar = findViewById(R.id.firebase_login_info_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousSubmenu();
            }
        });
    }

    @Override
    public boolean onBackClick() {
        showPreviousSubmenu();
        // Returning true marks the back press as handled here.
        return true;
    }
}
