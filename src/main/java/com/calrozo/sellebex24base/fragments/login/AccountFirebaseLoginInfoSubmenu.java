/*
 * Static information screen inside the account menu. Its toolbar navigation arrow and the back
 * press both return to the previous submenu instead of leaving the account menu.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

import com.calrozo.sellebex24base.R;

public class AccountFirebaseLoginInfoSubmenu extends AccountAbstractSubmenu {

    private Toolbar mToolbar;

    public AccountFirebaseLoginInfoSubmenu(Context context, AccountMenuBase containerView) {
        super(context, containerView);

        View view = inflate(context, R.layout.firebase_login_info_view, this);

        mToolbar = (Toolbar) view.findViewById(R.id.firebase_login_info_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showPreviousSubmenu();
            }
        });
    }

    @Override
    public boolean onBackClick() {
        // Returning true marks the back press as consumed here.
        showPreviousSubmenu();
        return true;
    }
}
