package com.calrozo.sellebex24base.views.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.videoFeed.VideoFeedInfo;
import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoView;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;

import java.util.ArrayList;

/**
 * Shows one YoutubeVideoView per VideoFeedInfo entry. It holds the activity until onDestroy
 * releases it.
 */
public class VideoFeedListAdapter extends RecyclerView.Adapter<VideoFeedListAdapter.ViewHolder> {

	private MainActivity mActivity;
    private ArrayList<VideoFeedInfo> mDataSet;

    /**
     * Releases the activity reference
     */
    public void onDestroy(){
    	mActivity = null;
    }
    
    /**
     * Method to change dataset of videos
     */
    public void changeDataSet(ArrayList<VideoFeedInfo> dataSet){
    	// Only swaps the reference and sends no change notification. The list redraws only once
    	// the adapter is notified.
    	mDataSet = dataSet;
    } 
    
    public VideoFeedListAdapter(MainActivity activity){
    	mActivity = activity;
    	mDataSet = mActivity.getVideoFeedInfo();
    }
    
    
    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder)
     */
    class ViewHolder extends RecyclerView.ViewHolder {
    	int mBoundPosition;
    	YoutubeVideoView mVideoFeedLayout;
    	
        ViewHolder(YoutubeVideoView v) {
            super(v);
            mVideoFeedLayout = v;
        }
        
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        YoutubeVideoView v = new YoutubeVideoView(viewGroup.getContext());
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    
    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
    	// Binding needs the activity, so after onDestroy the row keeps whatever it showed before.
    	if(mActivity == null)
    		return;
    	
    	viewHolder.mBoundPosition = position;
    	
    	VideoFeedInfo videoInfo = mDataSet.get(position);
    	
    	String url = YoutubeUtils.getYoutubeBestMatchingPreview(videoInfo.getVideoId(), MiscUtils.getScreenWidthInPixels(mActivity));
    	
    	// True only for position getItemCount()-1; setParams is told whether this is the final
    	// row.
    	boolean isLast = (position == getItemCount()-1);
    	viewHolder.mVideoFeedLayout.setParams(mActivity, videoInfo.getTitle(), videoInfo.getDescription(), videoInfo.getVideoId(), true, isLast);
		
		// The literal "no data" marks a missing view count, and setViews is skipped for it.
		if(!videoInfo.getViews().equals("no data"))
			viewHolder.mVideoFeedLayout.setViews(videoInfo.getViews());
		
		viewHolder.mVideoFeedLayout.setImageUrl(url, mActivity);
    }

    @Override
    public void onViewRecycled(ViewHolder viewHolder) {
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
