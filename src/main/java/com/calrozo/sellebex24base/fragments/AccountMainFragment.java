/*
 * Account summary view. It reads the coin count, email and avatar URL from the activity's private
 * preferences, shows the name and coins, and wires the logout and buy-coins buttons. When an
 * avatar URL is stored, a SimpleFileDownloader fetches the image and shows it on completion;
 * otherwise a default logo replaces the placeholder. The downloader is recycled when the view
 * leaves the window.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.systemUtils.SimpleFileDownloader;

public class AccountMainFragment extends FrameLayout {

    private String  mUserName;
    private int     mCurrentCoins;
    private String  mUserAvatar = null;
    ImageView       mAvatarView;
    private SimpleFileDownloader mDownloader;

    public AccountMainFragment(Context context) {
        super(context);
        View view = inflate(context, R.layout.fragment_account_main, this);

        SharedPreferences sp = getMainActivity().getPreferences(Context.MODE_PRIVATE);
        // Shows -1 when no coin count is stored; the name field shows the stored email.
        mCurrentCoins = sp.getInt("user_coins", -1);
        mUserName = sp.getString("user_email", "");
        mUserAvatar = sp.getString("user_avatar", "");

        TextView tvName = (TextView) view.findViewById(R.id.fragment_account_user_name);
        tvName.setText(mUserName);

        TextView tvCoins = (TextView) view.findViewById(R.id.fragment_account_user_coins);
        // Appending a space turns the int into text; passing the int alone would be read as a
        // resource id.
        tvCoins.setText(mCurrentCoins  + " ");

        RelativeLayout buttonLogOut = (RelativeLayout) view.findViewById(R.id.button_account_log_out);
        buttonLogOut.setOnClickListener(onClickLogoutHandler);

        RelativeLayout buttonBuyCoins = (RelativeLayout) view.findViewById(R.id.button_account_buy_coins);
        buttonBuyCoins.setOnClickListener(onClickBuyCoinsHandler);

        mAvatarView = (ImageView) view.findViewById(R.id.account_fragment_avatar);

        // An empty URL, the default when none is saved, goes straight to the default avatar.
        if(!mUserAvatar.equals("")) {
            mDownloader = new SimpleFileDownloader();
            mDownloader.downloadBitmap(new Runnable() {
                @Override
                public void run() {
                    onDownloadAvatarCompleted();
                }
            },
            mUserAvatar);
        } else {
            showDefaultAvatar();
        }



    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Null when no avatar URL was stored, since the downloader is only created in that case.
        if(mDownloader != null) {
            mDownloader.recycle();
        }
    }

    private void onDownloadAvatarCompleted() {

        // If the download yields no bitmap, the placeholder stays visible and no default avatar is
        // shown.
        if(mDownloader.getDownloadedBitmap() != null) {
            LinearLayout progressBar = (LinearLayout) findViewById(R.id.account_fragment_avatar_placeholder);
            progressBar.setVisibility(GONE);
            mAvatarView.setImageBitmap(mDownloader.getDownloadedBitmap());
            mAvatarView.setVisibility(VISIBLE);
        }
    }

    private void showDefaultAvatar() {
        LinearLayout progressBar = (LinearLayout) findViewById(R.id.account_fragment_avatar_placeholder);
        progressBar.setVisibility(GONE);
        mAvatarView.setImageResource(R.drawable.sidemenu_logo);
        mAvatarView.setVisibility(VISIBLE);
    }

    View.OnClickListener onClickLogoutHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs the activity's account logout first and then its soft logout.
            getMainActivity().logOutFromAccountFragment();
            getMainActivity().softLogout();
        }
    };

    protected MainActivity getMainActivity() {
        return (MainActivity) getContext();
    }

    View.OnClickListener onClickBuyCoinsHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks the activity to replace the current fragment with entry 4, passing false.
            getMainActivity().replaceFragment(4, false);
        }
    };
}
