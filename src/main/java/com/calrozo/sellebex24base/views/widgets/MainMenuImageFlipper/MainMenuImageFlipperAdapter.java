/*
 * Binds banner configs to horizontal cards. Each card loads its large image URL, shows an
 * "n/total" counter and, on tap, either opens a feed post inside the activity or launches an
 * ACTION_VIEW intent for the link. The input array is copied into a list once, at construction.
 * Clearing the activity through onDestroy or recycle turns later binds into no-ops. Spacer views
 * appear only on the first and last cards, which pads both ends of the row.
 */
package com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.yelp.android.webimageview.WebImageView;

import java.util.ArrayList;
import java.util.Arrays;

public class MainMenuImageFlipperAdapter extends RecyclerView.Adapter<MainMenuImageFlipperAdapter.ViewHolder> {
    /**
     * Filled once from the constructor's array and never changed afterwards, so an adapter
     * position always maps to the same config.
     */
    private ArrayList<MainMenuImageFlipperConfig> mDataSet;
    /**
     * Used for analytics, fragment navigation and starting intents; once it is null,
     * onBindViewHolder stops binding.
     */
    private MainActivity mActivity = null;

    public void onDestroy(){
        this.mActivity = null;
    }

    /**
     * Looks up the card's child views once per inflation. mBoundPosition stores the last bound
     * position, but the click handler reads getAdapterPosition instead.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        WebImageView mWebImageView;
        TextView mCounter;
        View mLeftMargin;
        View mRightMargin;
        int mBoundPosition;
        public ViewHolder(FrameLayout itemView) {
            super(itemView);
            mWebImageView = (WebImageView) itemView.findViewById(R.id.main_menu_image_flipper_image_view);
            mCounter = (TextView) itemView.findViewById(R.id.main_menu_image_flipper_text_counter);
            mLeftMargin = itemView.findViewById(R.id.main_menu_image_flipper_left_margin);
            mRightMargin = itemView.findViewById(R.id.main_menu_image_flipper_right_margin);
        }
    }

    public MainMenuImageFlipperAdapter(MainActivity activity, MainMenuImageFlipperConfig[] data) {
        this.mActivity = activity;
        // Arrays.asList only wraps the array, so it is copied into a new ArrayList that this
        // adapter owns.
        this.mDataSet = new ArrayList<>(Arrays.asList(data));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        FrameLayout v = (FrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_menu_image_flipper_card_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // With no activity the holder keeps whatever image, counter and listener it showed before.
        if(mActivity==null){
            return;
        }
        holder.mBoundPosition = position;
        holder.mWebImageView.setImageUrl(mDataSet.get(position).imageLarge);
        // Builds a 1-based counter, e.g. position 0 of 5 items shows "1/5".
        holder.mCounter.setText(""+(position+1)+"/"+mDataSet.size());
        holder.mWebImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time, so the
                // click follows the holder's current item after rebinding.
                String link = mDataSet.get(holder.getAdapterPosition()).link;
                String name = mDataSet.get(holder.getAdapterPosition()).name;
                GoogleAnalyticsUtil.trackOpenAd(mActivity, name);
                int postId = mDataSet.get(holder.getAdapterPosition()).postId;
                // A nonzero postId opens the in-app post, passing empty preset and author fields
                // and the id as a string. Zero, the default when the field is absent, falls
                // through to the link.
                if(postId != 0){
                    Bundle bundle = new Bundle();
                    bundle.putString("custom_preset_id", "");
                    bundle.putString("custom_preset_name", "");
                    bundle.putString("author_name", "");
                    bundle.putString("feed_post_id", ""+postId);
                    // 21: fragment showing a feed post
                    mActivity.replaceFragment(21, false, bundle);
                }
                else{
                    // Hands the parsed link to whatever app handles ACTION_VIEW for that URI.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            }
        });
        // Both branches set visibility explicitly because recycled holders may still carry VISIBLE
        // from an earlier position. A single-item list shows both spacers.
        if (position==0){
            holder.mLeftMargin.setVisibility(View.VISIBLE);
        }
        else{
            holder.mLeftMargin.setVisibility(View.GONE);
        }
        if(position==getItemCount()-1){
            holder.mRightMargin.setVisibility(View.VISIBLE);
        }
        else{
            holder.mRightMargin.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Has the same effect as onDestroy: with the activity cleared, later binds do nothing.
     */
    public void recycle(){
        mActivity = null;
    }

}
