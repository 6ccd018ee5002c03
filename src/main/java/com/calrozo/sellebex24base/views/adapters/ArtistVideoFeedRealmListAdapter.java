/*
 * Shows a Realm-backed list of YouTube videos, one YoutubeVideoView per row, and redraws the whole
 * list whenever the Realm results change. Binding fills each view with the title, description,
 * video id, best thumbnail and, when known, the view count. The host calls onDestroy to drop the
 * activity and remove the change listener.
 */
package com.calrozo.sellebex24base.views.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoRealmObject;
import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoView;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ArtistVideoFeedRealmListAdapter
        extends RecyclerView.Adapter<ArtistVideoFeedRealmListAdapter.ViewHolder> {
    private Activity mActivity;
    private RealmResults<YoutubeVideoRealmObject> mDataSet;

    public void onDestroy() {
        // With the activity cleared, onBindViewHolder returns early instead of filling views.
        mActivity = null;
        mDataSet.removeAllChangeListeners();
    }

    public ArtistVideoFeedRealmListAdapter(Activity activity, RealmResults<YoutubeVideoRealmObject> dataSet) {
        mActivity = activity;
        mDataSet = dataSet;
        // The listener calls notifyDataSetChanged, so any Realm update rebinds every visible row.
        mDataSet.addChangeListener(new RealmChangeListener() {
            @Override
            public void onChange(Object element) {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        YoutubeVideoView videoView = new YoutubeVideoView(mActivity);
        return new ViewHolder(videoView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(mActivity == null) {
            return;
        }

        holder.mBoundPosition = position;
        YoutubeVideoRealmObject resultsInstance = mDataSet.get(position);
        holder.mContainer.setParams(
                mActivity,
                resultsInstance.getTitle(),
                resultsInstance.getDescription(),
                resultsInstance.getVideoId(),
                true,
                (position == mDataSet.size()-1));

        // The thumbnail URL is chosen by getBestThumbnailUrl from the whole video object and the
        // activity.
        holder.mContainer.setImageUrl(
                YoutubeVideoView.getBestThumbnailUrl(resultsInstance, mActivity),
                mActivity);

        // a views count of -1 is not shown
        if(resultsInstance.getViews() != -1) {
            holder.mContainer.setViews("" + resultsInstance.getViews());
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public YoutubeVideoView mContainer;
        int mBoundPosition;

        public ViewHolder(YoutubeVideoView v) {
            super(v);
            mContainer = v;
        }
    }
}
