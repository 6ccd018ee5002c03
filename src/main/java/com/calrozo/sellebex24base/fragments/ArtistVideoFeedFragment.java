/*
 * Shows one artist's YouTube videos from the default Realm, newest first by publishedAt, in a
 * vertical RecyclerView. The constructor inflates the video-feed layout, takes the
 * ArtistProfileWorker from the main activity and wires back navigation. init(artistId) runs the
 * query, sets the title, starts a views request for each listed video and attaches the adapter.
 * The adapter is destroyed when the view is detached from the window.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.adapters.ArtistVideoFeedRealmListAdapter;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistProfileWorker;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistRealmObject;
import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoRealmObject;
import com.calrozo.myutillibrary.VersionConfig;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class ArtistVideoFeedFragment extends AbstractMenuFragment{
    /**
     * -1 until init is called.
     */
    private int mArtistId = -1;
    private RecyclerView mRecyclerView;
    private ArtistVideoFeedRealmListAdapter mVideoFeedAdapter;

    private ArtistProfileWorker mArtistProfileWorker;

    public ArtistVideoFeedFragment(Context context) {
        super(context);

        View root = inflate(context, R.layout.fragment_video_feed, this);

        mArtistProfileWorker = getMainActivity().getArtistProfileWorker();

        ImageButton backButton = (ImageButton) root.findViewById(R.id.menu_title_button_back);
        backButton.setOnClickListener(getDefaultOnClickBackListener());

        // Build version 1 only: the title weight is set to 5.
        if (VersionConfig.BUILD_VERSION == 1) {
            ((LinearLayout.LayoutParams) root.findViewById(R.id.menu_title_text).getLayoutParams()).weight = 5;
        }

        mRecyclerView = root.findViewById(R.id.video_feed_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Guarded because the view can be detached before init has created an adapter.
        if (mVideoFeedAdapter != null){
            mVideoFeedAdapter.onDestroy();
        }
    }

    public void init(int artistId){
        mArtistId = artistId;

        initRecyclerView();
    }

    private void initRecyclerView(){
        Realm realm = Realm.getDefaultInstance();


        RealmResults<YoutubeVideoRealmObject> videoItems = realm
                            .where(YoutubeVideoRealmObject.class)
                            .equalTo("artistId", mArtistId)
                            .findAll();
        videoItems = videoItems.sort("publishedAt", Sort.DESCENDING);

        // Expects an artist with this id; if findFirst returns null, getName and getId throw.
        ArtistRealmObject artistRealmObject = realm.where(ArtistRealmObject.class).equalTo("id", mArtistId)
                .findFirst();

        TextView titleText = (TextView) findViewById(R.id.menu_title_text);
        titleText.setText(getResources().getString(R.string.video_feed_artist_title, artistRealmObject.getName()));

        // Starts one views request per video on every init call, each with a null third argument;
        // with 12 videos, 12 requests start.
        for (int i = 0; i < videoItems.size(); i++){
            mArtistProfileWorker.startYoutubeViewsRequest(
                    artistRealmObject.getId(),
                    videoItems.get(i).getVideoId(),
                    null
            );
        }

        // The adapter receives the sorted results.
        mVideoFeedAdapter = new ArtistVideoFeedRealmListAdapter(getMainActivity(), videoItems);
        mRecyclerView.setAdapter(mVideoFeedAdapter);
    }
}
