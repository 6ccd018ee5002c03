/*
 * Lists one artist's SoundCloud tracks from the default Realm, newest first by last_modified, in a
 * vertical RecyclerView. The constructor inflates the shared video-feed layout and wires the back
 * button. init(artistId) then runs the query, sets the title from the artist's name and attaches
 * the adapter. The adapter is paused with the screen and destroyed when the view leaves the
 * window.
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
import com.calrozo.sellebex24base.views.adapters.ArtistSoundcloudRealmListAdapter;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistRealmObject;
import com.calrozo.sellebex24configs.soundCloudTrackEngine.SoundCloudTrackRealmObject;
import com.calrozo.myutillibrary.VersionConfig;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class ArtistSoundCloudListFragment extends AbstractMenuFragment {
    /**
     * Stays -1 until init supplies the artist.
     */
    private int mArtistId = -1;
    private RecyclerView mRecyclerView;
    private ArtistSoundcloudRealmListAdapter mAdapter;

    public ArtistSoundCloudListFragment(Context context) {
        super(context);

        View root = inflate(context, R.layout.fragment_video_feed, this);

        ImageButton backButton = (ImageButton) root.findViewById(R.id.menu_title_button_back);
        backButton.setOnClickListener(getDefaultOnClickBackListener());

        // Build version 1 only: sets the title's weight to 5, and the cast assumes the title sits
        // in a LinearLayout.
        if (VersionConfig.BUILD_VERSION == 1) {
            ((LinearLayout.LayoutParams) root.findViewById(R.id.menu_title_text).getLayoutParams()).weight = 5;
        }

        mRecyclerView = root.findViewById(R.id.video_feed_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity(), LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Nulling the adapter after onDestroy means a later detach skips it rather than destroying it
     * twice.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAdapter != null){
            mAdapter.onDestroy();
            mAdapter = null;
        }
    }

    public void init(int artistId){
        mArtistId = artistId;

        initRecyclerView();
    }

    /**
     * mAdapter is used without a null check, so init must have run before the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mAdapter.onPause();
    }

    private void initRecyclerView(){
        Realm realm = Realm.getDefaultInstance();


        // Keeps only this artist's records whose kind is "track"; the result is then re-sorted
        // descending by last_modified.
        RealmResults<SoundCloudTrackRealmObject> videoItems = realm
                            .where(SoundCloudTrackRealmObject.class)
                            .equalTo("artistId", mArtistId)
                            .equalTo("kind", "track")
                            .findAll();

        videoItems = videoItems.sort("last_modified", Sort.DESCENDING);

        // findFirst returns null when no artist has this id, and getName below would then throw,
        // so init expects an existing artist.
        ArtistRealmObject artistRealmObject = realm.where(ArtistRealmObject.class).equalTo("id", mArtistId)
                .findFirst();

        TextView titleText = (TextView) findViewById(R.id.menu_title_text);
        titleText.setText(getResources().getString(R.string.fresh_music_artist_title, artistRealmObject.getName()));

        mAdapter = new ArtistSoundcloudRealmListAdapter(getMainActivity(), videoItems);
        mRecyclerView.setAdapter(mAdapter);
    }

}
