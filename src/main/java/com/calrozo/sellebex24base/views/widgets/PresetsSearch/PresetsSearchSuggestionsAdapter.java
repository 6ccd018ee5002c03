/*
 * Lists query strings for the search overlay as either plain suggestions or recents, depending on
 * one flag set together with the data. The flag picks the row layout and whether a holder looks up
 * its icon. Each row's text gets the same left margin, and a tap reports the row's position and
 * string to the listener.
 */
package com.calrozo.sellebex24base.views.widgets.PresetsSearch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;

public class PresetsSearchSuggestionsAdapter extends RecyclerView.Adapter<PresetsSearchSuggestionsAdapter.ViewHolder> {

    /**
     * Starts empty so the list shows no rows before the first setNewDataSet.
     */
    private String[] mDataSet = new String[0];
    private boolean mIsRecents = false;
    private int mTextLeftMarginPx = 0;
    private OnSuggestionClickListener mOnSuggestionClickListener = null;

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mText = null;
        ImageView mIcon = null;
        View mItemView = null;

        public ViewHolder(View view) {
            super(view);
            mItemView = view;
            mText = (TextView)view.findViewById(R.id.preset_list_search_suggestion_text);
            // Only the recents layout is looked up for an icon; plain suggestion holders keep
            // mIcon null.
            if(mIsRecents){
                mIcon = (ImageView)view.findViewById(R.id.preset_list_search_suggestion_image);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout follows the flag at creation time; the distinct view types keep old holders
        // from being reused in the other mode.
        final View viewToReturn = LayoutInflater.from(parent.getContext())
                .inflate(mIsRecents ? R.layout.search_suggestion_recent : R.layout.search_suggestion, parent, false);

        return new ViewHolder(viewToReturn);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mText.setText(mDataSet[position]);
        ((FrameLayout.LayoutParams)holder.mText.getLayoutParams()).leftMargin = mTextLeftMarginPx;
        // The text's layout params must be FrameLayout params; requestLayout makes recycled rows
        // pick up a changed margin.
        holder.mText.requestLayout();
        holder.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the holder's current position at click time and ignores clicks while that
                // position is unknown.
                final int clickedPosition = holder.getAdapterPosition();
                if(mOnSuggestionClickListener != null && clickedPosition != RecyclerView.NO_POSITION){
                    mOnSuggestionClickListener.onClick(clickedPosition,
                            mDataSet[clickedPosition]);
                }

            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 for recents and 0 for suggestions, matching the layout choice in
        // onCreateViewHolder.
        if(mIsRecents){
            return 1;
        } else{
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.length;
    }

    public void setOnSuggestionClickListener(OnSuggestionClickListener listener){
        mOnSuggestionClickListener = listener;
    }

    /**
     * Keeps the given array itself and redraws every row, since the layout mode and margin may
     * change along with the data.
     */
    public void setNewDataSet(String[] newDataSet, boolean isForRecents, int textLeftMarginPx){
        mIsRecents = isForRecents;
        mDataSet = newDataSet;
        mTextLeftMarginPx = textLeftMarginPx;
        notifyDataSetChanged();
    }

    interface OnSuggestionClickListener{ void onClick(int position, String query);}

}
