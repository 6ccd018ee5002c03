/*
 * Shows one artist's profile inside a custom view: it looks the artist up in Realm by name, fills
 * the header, description, presets list, tours and social icons, and builds SoundCloud and YouTube
 * sections from stored rows. Those stored rows are refreshed through the shared
 * ArtistProfileWorker only when they are older than a fixed interval. The constructor inflates and
 * wires the views, and setArtistName then triggers loadArtistData. Worker callbacks hop to the UI
 * thread and rebuild their section unless the view has already been detached. A one-shot global
 * layout pass sizes the soundpacks section and, on back navigation, restores the last tab, scroll
 * offset and list position kept in static fields. onDetachedFromWindow saves the list position and
 * closes the Realm.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.views.adapters.NewOpenPresetListAdapter;
import com.calrozo.sellebex24base.views.widgets.ArtistTourView;
import com.calrozo.sellebex24configs.ArtistPlaylistsUpdateListener;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistProfileWorker;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistRealmObject;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistToursRealmObject;
import com.calrozo.sellebex24configs.artistsProfileEngine.RealmArtistString;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24configs.soundCloudTrackEngine.OnSoundCloudViewInitListener;
import com.calrozo.sellebex24configs.soundCloudTrackEngine.SoundCloudTrackRealmObject;
import com.calrozo.sellebex24configs.soundCloudTrackEngine.SoundCloudTrackView;
import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoRealmObject;
import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoView;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;

/**
 * A view-based screen with two tabs, Profile and Soundpacks, whose layout is inflated into the
 * view itself; the static fields below are shared by every instance, so they survive the view
 * being destroyed and rebuilt.
 */
public class ArtistProfileFragment extends AbstractMenuFragment {

    /**
     * Static copy of the last name passed to setArtistName; being static, every instance writes
     * the same slot.
     */
    public static String lastArtistName;
	// последний открытый раздел (профиль или сампы)
    public static boolean mLastSectionProfile = true;
    /**
     * Read only in the first global layout pass: when true, the saved tab, scroll offset and
     * preset position are restored instead of simply opening the Profile tab.
     */
    public static boolean mIsBackPress;
    /**
     * Scroll offset of the scroll view; reapplied with scrollTo on back press and afterwards kept
     * current by mLastProfileScrollYListener.
     */
    public static int mLastProfileScrollY;
    /**
     * First visible preset row, saved in onDetachedFromWindow and passed to scrollToPosition when
     * the screen is restored.
     */
    public static int mLastPresetsVisiblePosition;

    /* Set once the layout is inflated */
    private boolean mIsViewCreated = false;

    /**
     * Query key for the artist lookup in loadArtistData.
     */
    private String mArtistName = null;
    /**
     * Unmanaged copy made with copyFromRealm, so its getters keep working outside the Realm
     * transaction; null means no artist with that name exists.
     */
    private ArtistRealmObject mRealmArtist = null;
    /**
     * Realm query result reassigned both in loadArtistData and in setupVideoSection; its first
     * element decides freshness and which video is shown.
     */
    private RealmResults<YoutubeVideoRealmObject> mRealmVideos = null;

    /*
     *
     * Layout views and their adapters if exist
     *
     * */
    private Realm mRealm;
    private View mTitleView;
    private ImageButton mBtnBack;
    private TextView mButtonProfile;
    private TextView mButtonSoundpacks;
    private View mButtonProfileLine;
    private View mButtonSoundpacksLine;
    private LinearLayout mSectionProfile;
    private LinearLayout mSectionSoundpacks;
    private WebImageView mArtistImage;
    private ImageView mGradientOverlay;
    private TextView mTagTopLine;
    private TextView mTagBottomLine;
    // препарируем скроллвью, для точного распределения
    // высоты подразделов
    private ScrollView mScrollView;
    private RecyclerView mPresetsRecyclerView;
    private LinearLayout mToursSection;
    private LinearLayout mToursSectionBottom;
    private LinearLayout mTracksSection;
    private LinearLayout mTrackList;
    private LinearLayout mSocialContainer;
    private View mTicketsButton;

    private YoutubeVideoView mVideoView;

    private View mLoadingSoundCloudView;
    private View mLoadingYoutubeView;

    private NewOpenPresetListAdapter mPresetsAdapter;

    // manipulating artist profile data
    private ArtistProfileWorker mArtistProfileWorker;

    private ImageView mShareButton;

    /**
     * Created in loadArtistData and therefore null until an artist is loaded; onDetachedFromWindow
     * removes it only when it is set.
     */
    private ViewTreeObserver.OnScrollChangedListener mTitleScrollListener;

    // Здесь проверяем только первый вызов,
    // после изменения дочек потом сам скролл
    // будет ставить их на нужную позицию
    private boolean mIsFirstCall = true;

    /**
     * Set in onDetachedFromWindow; the worker callbacks check it on the UI thread and do nothing
     * once it is true, because the Realm is closed by then.
     */
    private boolean mIsDetached = false;

    /**
     * Finds and wires every view before any data is loaded, because loadArtistData and the
     * listeners use the fields assigned here.
     */
    public ArtistProfileFragment(Context context) {
        super(context);

        View view = inflate(context, R.layout.fragment_profile_preview, this);

        // A thread-bound Realm instance that this view owns; it is closed in onDetachedFromWindow,
        // after which none of the queries below may run.
        mRealm = Realm.getDefaultInstance();
        // The worker comes from the host activity, so downloads it starts are not tied to this
        // view and their callbacks can arrive after it is detached.
        mArtistProfileWorker = getMainActivity().getArtistProfileWorker();

        /*
        * Titleview overrides
        * */
        view.findViewById(R.id.preset_preview_branch_share).setVisibility(View.GONE);
        view.findViewById(R.id.preset_preview_favourites).setVisibility(View.GONE);

        mTitleView = (View) view.findViewById(R.id.fragment_profile_preview_title_view);
        mTitleView.setBackgroundColor(Color.TRANSPARENT);
        mTitleView.setVisibility(View.VISIBLE);

        mBtnBack = (ImageButton) view.findViewById(R.id.menu_title_button_back);
        ((TextView) view.findViewById(R.id.menu_title_text)).setText("");
        mBtnBack.setOnClickListener(getDefaultOnClickBackListener());

        // Build version 1 gives the empty title text a layout weight of 3 within its LinearLayout
        // row.
        if (VersionConfig.BUILD_VERSION == 1) {
            LinearLayout.LayoutParams overlayParams = (LinearLayout.LayoutParams)
                    view.findViewById(R.id.menu_title_text).getLayoutParams();
            overlayParams.weight = 3.0f;
        }

        // The transparent title background is the state the title scroll listener returns to while
        // the scroll stays above the release point.
        mTitleView =  view.findViewById(R.id.fragment_profile_preview_title_view);
        mTitleView.setBackgroundColor(Color.TRANSPARENT);

        // не показываем иконки фаворитов для профиля
        ((View) mTitleView.findViewById(R.id.preset_preview_favourites)).setVisibility(View.INVISIBLE);
        // The share icon starts in its white variant; the title scroll listener later swaps both
        // the image and this touch listener to the matching black pair.
        mShareButton = (ImageView) mTitleView.findViewById(R.id.preset_preview_branch_share);
        mShareButton.setOnTouchListener(
                mButtonShareTouchListener
        );

		// препарируем скроллвью, для точного распределения
		// высоты подразделов
        mScrollView = (ScrollView) view.findViewById(R.id.fragment_profile_scroll_view);

		// переключение между разделами профиль и сэмплпаки
		mButtonProfile = (TextView) view.findViewById(R.id.fragment_profile_button_profile);
		mButtonSoundpacks = (TextView) view.findViewById(R.id.fragment_profile_button_soundpacks);
		mButtonProfileLine = (View) view.findViewById(R.id.fragment_profile_button_profile_line);
        mButtonSoundpacksLine = (View) view.findViewById(R.id.fragment_profile_button_soundpacks_line);
		mSectionProfile = (LinearLayout) view.findViewById(R.id.fragment_profile_section_profile);
		mSectionSoundpacks = (LinearLayout) view.findViewById(R.id.fragment_profile_section_soundpacks);

		// Tab switches only change visibility and colours; no data is reloaded.
		mButtonProfile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				selectProfileSection();
			}
		});

		mButtonSoundpacks.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
                selectSoundpacksSection();
			}
		});


		mTagTopLine = (TextView) view.findViewById(R.id.fragment_profile_preview_tag_top_line);
		mTagBottomLine = (TextView) view.findViewById(R.id.fragment_profile_preview_tag_bottom_line);

        mPresetsRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_profile_presets_recycler_view);
        mPresetsRecyclerView.setLayoutManager(new LinearLayoutManager(getMainActivity(), RecyclerView.VERTICAL, false));
        // Registered on the root observer; mOnGlobalLayoutListener does its work only on the first
        // pass and is removed in onDetachedFromWindow.
        view.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        mToursSection = (LinearLayout) view.findViewById(R.id.fragment_profile_tours_section);
        mToursSectionBottom = (LinearLayout) view.findViewById(R.id.fragment_profile_tours_section_bottom);
        mTracksSection = (LinearLayout) view.findViewById(R.id.fragment_profile_soundcloud_section);
        mTrackList =  (LinearLayout) view.findViewById(R.id.fragment_profile_track_list);
        mSocialContainer = (LinearLayout) view.findViewById(R.id.profile_preview_social_container);
        mTicketsButton = view.findViewById(R.id.fragment_profile_tickets);
        mLoadingSoundCloudView = view.findViewById(R.id.fragment_profile_loading_soundcloud_playlist_view);
        mLoadingYoutubeView = view.findViewById(R.id.fragment_profile_loading_youtube_playlist_view);
        int margin = getResources().getDimensionPixelSize(R.dimen.space_x2);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.ldp_soundcloud_view_item_height);
        // высота заглушки загрузки под три трека с отступами
        int height = margin * 2 + margin + itemHeight * 3;
        // Placeholder height fits three track rows plus three margins, for example margin 16 and
        // item 80 gives 16*2 + 16 + 80*3 = 288 px, matching the at most three tracks
        // setupSoundCloudSection adds.
        mLoadingSoundCloudView.getLayoutParams().height = height;
        mLoadingSoundCloudView.invalidate();
        // The height change on the existing layout params takes effect only after a new layout
        // pass is requested.
        mLoadingSoundCloudView.requestLayout();
        mVideoView = (YoutubeVideoView) view.findViewById(R.id.profile_youtube_video_view);
        mVideoSection = view.findViewById(R.id.fragment_profile_video_section);
        mVideoMoreButton = view.findViewById(R.id.profile_video_more_button);

		// The video view stays hidden until setupVideoSection finds at least one stored video.
		mVideoView.setVisibility(View.INVISIBLE);
        // Marks the views as ready so setArtistName can load data right away.
        mIsViewCreated = true;
        // mArtistName still holds its field initializer value here, so loading normally starts
        // from setArtistName.
        if (mArtistName != null) {
            loadArtistData();
        }
    }

    /**
     * Cleanup order matters: the flag is set first so queued worker callbacks skip their work,
     * listeners are removed, state is saved, and the Realm is closed last.
     */
    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        mIsDetached = true;
        getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
        if (mTitleScrollListener != null) {
            getViewTreeObserver().removeOnScrollChangedListener(mTitleScrollListener);
        }
        getViewTreeObserver().removeOnScrollChangedListener(mLastProfileScrollYListener);
        // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when the list shows
        // no rows, and that value is stored as is.
        mLastPresetsVisiblePosition = ((LinearLayoutManager) mPresetsRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (mCurrentSoundCloudTrackView!=null) {
            // Releases the track view that last reported onInit, so its player does not outlive
            // the screen.
            mCurrentSoundCloudTrackView.release();
        }
        mRealm.close();
    }

    /**
     * Shows the Profile tab with its underline, dims the Soundpacks label and records the choice
     * in the static field used for restoring.
     */
    private void selectProfileSection() {
        mButtonSoundpacksLine.setVisibility(View.GONE);
        mButtonProfileLine.setVisibility(View.VISIBLE);
        mSectionProfile.setVisibility(View.VISIBLE);
        mSectionSoundpacks.setVisibility(View.GONE);
        mButtonSoundpacks.setTextColor(getResources().getColor(R.color.ldp_font_color_secondary));
        mButtonProfile.setTextColor(getResources().getColor(R.color.ldp_white));
        mLastSectionProfile = true;
    }

    /**
     * Mirror of selectProfileSection for the Soundpacks tab; it sets the static flag to false so a
     * back press reopens this tab.
     */
    private void selectSoundpacksSection() {
        mButtonSoundpacksLine.setVisibility(View.VISIBLE);
        mButtonProfileLine.setVisibility(View.GONE);
        mSectionProfile.setVisibility(View.GONE);
        mSectionSoundpacks.setVisibility(View.VISIBLE);
        mButtonSoundpacks.setTextColor(getResources().getColor(R.color.ldp_white));
        mButtonProfile.setTextColor(getResources().getColor(R.color.ldp_font_color_secondary));
        mLastSectionProfile = false;
    }

    // =========================================
    // public
    // ***********
    public void setArtistName(String name) {
        // Stored both per instance and in the static field.
        mArtistName = name;
        lastArtistName = name;
        // Loads immediately only when the constructor has already found the views; the constructor
        // checks the other order.
        if(mIsViewCreated) {
            loadArtistData();
        }
    }


    // ==================================================
    // private
    // *************
	
	private void loadArtistData() {
        // The read runs inside a write transaction that is cancelled afterwards, so nothing is
        // committed; copyFromRealm detaches the result before that.
        mRealm.beginTransaction();
		ArtistRealmObject artist = mRealm.where(ArtistRealmObject.class).equalTo("name", mArtistName).findFirst();
		if(artist != null) {
			mRealmArtist = mRealm.copyFromRealm(artist);
		} else {
			mRealmArtist = null;
		}
        mRealm.cancelTransaction();
		// An unknown name triggers the default back action and returns, so no section, listener or
		// download is set up.
		if(mRealmArtist == null) {
			getDefaultOnClickBackListener().onClick(null);
			return;
		}

		// пресеты артиста из сохранённого конфига
        mPresetsAdapter = new NewOpenPresetListAdapter(
                5,
                PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity()),
                getMainActivity(),
                mRealmArtist.getName(),
                false);
        // The preset adapter is built from the stored presets config together with the artist name
        // and attached to the list whose layout manager was set in the constructor.
        mPresetsRecyclerView.setAdapter(mPresetsAdapter);

		TextView artistName = (TextView) findViewById(R.id.fragment_profile_preview_artist_name);
		TextView artistDescription = (TextView) findViewById(R.id.fragment_profile_preview_artist_description);

		artistName.setText(mRealmArtist.getName());
		mTagTopLine.setText(mRealmArtist.getStyles());
		mTagBottomLine.setText(mRealmArtist.getCountry());
        // Descriptions are keyed by the language codes "ru" and "en"; MiscUtils picks the entry
        // for the current locale.
        HashMap<String, String> descriptionMap = new HashMap<>();
        descriptionMap.put("ru", mRealmArtist.getDescr().getRu());
        descriptionMap.put("en", mRealmArtist.getDescr().getEn());
		artistDescription.setText(MiscUtils.getHashMapStringForCurrentLocale(descriptionMap, getMainActivity()));


		// Looked up here because setupGradientOverlay, which uses it, runs only after the profile
		// image arrives.
		mGradientOverlay = (ImageView) findViewById(R.id.fragment_profile_preview_gradient_overlay);
		// картинка сэта
		final WebImageView artistCover = (WebImageView) findViewById(R.id.fragment_profile_preview_cover_webimage);
			// The cover loads independently; its laid-out height is used later by the title scroll
			// listener.
			artistCover.setImageUrl(mRealmArtist.getCoverImage());
			// надо после отрисовки посчитать соотношение параметров по новым размерам
			mArtistImage = (WebImageView) findViewById(R.id.fragment_profile_preview_image);
			// The gradient depends on the image's laid-out height, so after the bitmap is set the
			// code waits for the next layout pass, runs setupGradientOverlay once, then
			// unregisters that one-shot listener.
			mArtistImage.setImageUrl(mRealmArtist.getProfileImage(), new OnImageSetListener() {
				@Override
				public void onImageSet(Bitmap bitmap) {
					mArtistImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            setupGradientOverlay();
                            // убираем слушатель в конце
                            mArtistImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                }
            });

		// Opens the artist's tours link in a browser, after formatUrl adds a scheme if the link
		// has none.
		mTicketsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = formatUrl(mRealmArtist.getToursLink());

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getMainActivity().startActivity(browserIntent);

			}
		});

		// Switches the title bar between a transparent bar with white icons and a solid bar with
		// black icons once the scroll passes releasePoint, for example image 900, cover 300 and
		// menu height 56 give 900 - 300 - 84 = 516 px.
		mTitleScrollListener = new ViewTreeObserver.OnScrollChangedListener() {

			@Override
			public void onScrollChanged() {
				int scrollY = mScrollView.getScrollY();
				// A negative scroll offset is treated as 0 before the comparison.
				if(scrollY < 0) {
					scrollY = 0;
				}
				int releasePoint = (int)(mArtistImage.getHeight() - artistCover.getHeight() - getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_height) * 1.5f);
				if(scrollY > releasePoint) {
					// меняем цвет, оттенок и подложку иконок
					mTitleView.setBackgroundColor(getResources().getColor(R.color.ldp_dp24_color_main));
					// Only the dark branch clears the back button's touch listener; the share
					// button gets the black touch listener so its pressed image matches the dark
					// icon.
					mBtnBack.setOnTouchListener(null);
					mBtnBack.setColorFilter(getResources().getColor(R.color.ldp_black));
					mShareButton.setImageResource(R.drawable.icon_share_black);
                    mShareButton.setOnTouchListener(
                            mButtonShareBlackTouchListener
                    );
					mShareButton.setBackgroundResource(R.drawable.button_top_menu);
					mBtnBack.setBackgroundResource(R.drawable.button_top_menu);
				} else {
					mTitleView.setBackgroundColor(Color.TRANSPARENT);
					mBtnBack.setColorFilter(getResources().getColor(R.color.ldp_white));

					mShareButton.setImageResource(R.drawable.icon_share);
                    mShareButton.setOnTouchListener(
                            mButtonShareTouchListener
                    );
					mShareButton.setBackgroundColor(Color.TRANSPARENT);

					mBtnBack.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		};
		// Added on the scroll view's observer once per loadArtistData call.
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(mTitleScrollListener);


		// Tours and social links come straight from stored data, while the playlists below may
		// wait for a download.
		setupTours((MainActivity) getMainActivity());
		setupSocial((MainActivity) getMainActivity(), mRealmArtist.getSocial());

        // update soundcloud, if needed
        // get soundcloud tracks from associated realm artist object
        // if time diff between system time and updated at is too short, show current playlist, else request update
        if (mRealmArtist.getSoundcloudPlaylist() != null) {
            // Stored tracks are read only to check freshness; setupSoundCloudSection queries them
            // again and sorts them.
            mRealm.beginTransaction();
            RealmResults<SoundCloudTrackRealmObject> tracks = mRealm.where(SoundCloudTrackRealmObject.class)
                    .equalTo("artistId", mRealmArtist.getId())
                    .equalTo("kind", "track")
                    .findAll();
            mRealm.cancelTransaction();

            boolean shouldUpdateSoundCloudPlaylist = true;

            if (tracks.size() > 0) {
                // Freshness is judged from the updated time of the first result alone: if less
                // than SOUNDCLOUD_UPDATE_INTERVAL_MS has passed, the section is built from the
                // database through the same listener the worker uses.
                if ((System.currentTimeMillis() - tracks.get(0).getUpdatedAtMs())
                        < YoutubeUtils.SOUNDCLOUD_UPDATE_INTERVAL_MS) {
                    shouldUpdateSoundCloudPlaylist = false;
                    MiscUtils.log("Not updating soundcloud playlist id " + mRealmArtist.getSoundcloudPlaylist() + ", time interval has not passed", false);
                    // set layout and stop updating
                    mSoundCloudListener.onPlaylistUpdated(true);
                }
            }
            if (shouldUpdateSoundCloudPlaylist) {
                // Otherwise the worker downloads the playlist and calls mSoundCloudListener when
                // it finishes.
                mArtistProfileWorker.startSoundCloudPlaylistDownload(
                        mRealmArtist.getId(), mRealmArtist.getSoundcloudPlaylist(),
                        mSoundCloudListener
                );

            }

        } else {
            // Artists without a SoundCloud playlist lose the whole tracks section, so neither a
            // download nor setupSoundCloudSection is started.
            mTracksSection.setVisibility(View.GONE);
        }



        // get youtube videos from DB and check latest time stamp
        if (mRealmArtist.getYoutubePlaylist() != null) {
            // Same freshness rule as the SoundCloud block, but against YOUTUBE_UPDATE_INTERVAL_MS
            // and with the results kept in mRealmVideos.
            mRealm.beginTransaction();
            mRealmVideos = mRealm.where(YoutubeVideoRealmObject.class)
                    .equalTo("artistId", mRealmArtist.getId())
                    .findAll();
            mRealm.cancelTransaction();

            boolean shouldUpdateYoutubePlaylist = true;

            if (mRealmVideos.size() > 0) {
                // Fresh videos, less than the interval since the first row's update, go straight
                // to mYoutubeListener, which builds the section from the database.
                if ((System.currentTimeMillis() - mRealmVideos.get(0).getUpdatedAtMs())
                        < YoutubeUtils.YOUTUBE_UPDATE_INTERVAL_MS) {
                    shouldUpdateYoutubePlaylist = false;
                    MiscUtils.log("Not updating playlist id " + mRealmArtist.getYoutubePlaylist() + ", time interval has not passed", false);
                    // update layout and stop updating
                    mYoutubeListener.onPlaylistUpdated(true);
                }
            }
            if (shouldUpdateYoutubePlaylist) {
                // Stale or absent videos are downloaded by the worker, which later calls
                // mYoutubeListener.
                mArtistProfileWorker.startYoutubePlaylistDownload(mRealmArtist.getId(),
                        mRealmArtist.getYoutubePlaylist(), mYoutubeListener);
            }

        } else {
            // Same view as mVideoSection, looked up by id.
            findViewById(R.id.fragment_profile_video_section).setVisibility(View.GONE);
        }
	}

    /**
     * Adds one icon per social URL whose host text is recognised and skips the rest; the first
     * list entry gets padding on both sides and the others only on the right, for example
     * [instagram, other site, vk] gives two icons, and an unrecognised first entry leaves no icon
     * with left padding.
     */
    private void setupSocial(final MainActivity activity, RealmList<RealmArtistString> social) {
        final float space = activity.getResources().getDimensionPixelSize(R.dimen.space_x2);

        for (int i=0; i<social.size(); i++) {
            final String url = social.get(i).getValue();
            final ImageView iv = new ImageView(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setAdjustViewBounds(true);
            if (i == 0) {
                iv.setPadding((int)space, 0, (int)space, 0);
            } else {
                iv.setPadding(0, 0, (int)space, 0);
            }
            boolean knownSocialNet = false;

            // Plain substring matching, checked in this order with the first match winning, so any
            // URL containing "facebook.com" gets the Facebook icon.
            if (url.contains("facebook.com")) {
                knownSocialNet = true;
                iv.setImageResource(R.drawable.icon_profile_facebook);
            } else if (url.contains("youtube.com")) {
                knownSocialNet = true;
                iv.setImageResource(R.drawable.icon_profile_youtube);
            } else if (url.contains("soundcloud.com")) {
                knownSocialNet = true;
                iv.setImageResource(R.drawable.icon_profile_soundcloud);
            } else if (url.contains("twitter.com")) {
                knownSocialNet = true;
                iv.setImageResource(R.drawable.icon_profile_twitter);
            } else if (url.contains("instagram.com")) {
                knownSocialNet = true;
                iv.setImageResource(R.drawable.icon_profile_instagram);
            } else if (url.contains("vk.com")) {
                knownSocialNet = true;
                iv.setImageResource(R.drawable.icon_profile_vk);
            }

            // Unrecognised URLs produce no view at all, so they are not clickable.
            if(knownSocialNet) {
                iv.setOnClickListener(new OnClickListener() {
                    public void onClick(View v)
                    {
                        // The URL is normalised only on click, so the stored value stays
                        // untouched.
                        String nurl = formatUrl(url);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nurl));
                        activity.startActivity(browserIntent);
                    }
                });
                mSocialContainer.addView(iv, lp);
            }
        }
    }

    private String formatUrl(String url) {
        String formattedUrl = url;
        // http should be here
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            formattedUrl = "http://" + url;
        }
        return formattedUrl;
    }

	/**
	 * Adds one ArtistTourView per stored tour, ordered by orderBy descending, and shows both tour
	 * sections only when at least one tour exists.
	 */
	private void setupTours(final MainActivity activity) {
        final RealmResults<ArtistToursRealmObject> tours = mRealm.where(ArtistToursRealmObject.class)
                .equalTo("artistId", mRealmArtist.getId())
                .findAll()
                .sort("orderBy", Sort.DESCENDING);
        // With no tours both the top and bottom tour sections are hidden.
        if (tours.size() == 0) {
            mToursSection.setVisibility(View.GONE);
            mToursSectionBottom.setVisibility(View.GONE);
        } else {
            mToursSection.setVisibility(View.VISIBLE);
            mToursSectionBottom.setVisibility(View.VISIBLE);
        }
        // Views are appended to mToursSection on each call.
        for(int i=0; i<tours.size(); i++) {
            ArtistTourView tourView = new ArtistTourView(activity);
            ArtistToursRealmObject tour = tours.get(i);
            // Captured per tour so each row's click opens its own tickets link.
            final String url = tour.getTicketsLink();
            // Row text is the dates followed by " - " and the place.
            tourView.setParams(tour.getDates(), " - " + tour.getPlace(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

							String nurl = formatUrl(url);

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nurl));
                            activity.startActivity(browserIntent);
                        }
                    });
            mToursSection.addView(tourView);
        }
	}

    /**
     * Both are assigned in the constructor and used only by setupVideoSection.
     */
    private View mVideoMoreButton;
    private View mVideoSection;
    // присваиваем лэйаут с видосами
    // и запрашиваем просмотры для последнего видео
    private void setupVideoSection(final MainActivity activity) {
        // Re-reads the artist's videos after a download and sorts them by publishedAt descending,
        // so index 0 is the newest and the only one shown.
        mRealm.beginTransaction();
        mRealmVideos = mRealm.where(YoutubeVideoRealmObject.class)
                .equalTo("artistId", mRealmArtist.getId())
                .findAll();
        mRealm.cancelTransaction();
        mRealmVideos = mRealmVideos.sort("publishedAt", Sort.DESCENDING);
        // если видео не нашлось, прячем поле
        if (mRealmVideos.size() == 0) {
            MiscUtils.log("Hiding video section for atrist profile " + mArtistName + ", video list size is 0", false);
            mVideoSection.setVisibility(View.GONE);
        } else {
            mVideoSection.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.VISIBLE);
            // The newest video's thumbnail, title, description and id fill the single preview
            // view.
            mVideoView.setImageUrl(mRealmVideos.get(0).getSdThumbnail(), activity);
            mVideoView.setParams(activity,
                    mRealmVideos.get(0).getTitle(),
                    mRealmVideos.get(0).getDescription(),
                    mRealmVideos.get(0).getVideoId(),
                    false, false);
            // Debug log only; getBestThumbnailUrl is called just for the message.
            MiscUtils.log("Setting thumbnail: " + YoutubeVideoView.getBestThumbnailUrl(mRealmVideos.get(0), activity)
                    + ", linkId: " + mRealmVideos.get(0).getArtistId() + ", artistId" + mRealmArtist.getId(), true);
            mVideoMoreButton.setVisibility(View.VISIBLE);
            // The more button opens fragment 14 with the artist id in a Bundle under "artistId".
            mVideoMoreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle tBundle = new Bundle();
                    tBundle.putInt("artistId", mRealmArtist.getId());
                    activity.replaceFragment(14, false, tBundle);
                }
            });
            // update views for only one watched video
            mArtistProfileWorker.startYoutubeViewsRequest(
                    mRealmArtist.getId(),
                    mRealmVideos.get(0).getVideoId(),
                    mYoutubeViewsListener);

        }
    }

    // присваиваем лэйаут с треками
    private void setupSoundCloudSection(final MainActivity activity) {
        // get soundcloud tracks from DB
        mRealm.beginTransaction();
        // Tracks are sorted by last_modified descending, so the first rows added are the latest
        // ones.
        final RealmResults<SoundCloudTrackRealmObject> tracks = mRealm.where(SoundCloudTrackRealmObject.class)
                .equalTo("artistId", mRealmArtist.getId())
                .equalTo("kind", "track")
                .findAll()
                // sort by last_modified desc
                .sort("last_modified", Sort.DESCENDING);
        mRealm.cancelTransaction();
        // если треков не нашлось, прячем поле
        if ((tracks.size() == 0) || (mRealmArtist.getSoundcloudPlaylist() == null)) {
            mTracksSection.setVisibility(View.GONE);
        } else {

            mTracksSection.findViewById(R.id.fragment_profile_soundcloud_section_more).setVisibility(View.VISIBLE);
            // The more button opens fragment 15 with the artist id in a Bundle under "artistId".
            mTracksSection.findViewById(R.id.fragment_profile_soundcloud_section_more).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle tBundle = new Bundle();
                    tBundle.putInt("artistId", mRealmArtist.getId());
                    activity.replaceFragment(15, false, tBundle);
                }
            });

            // Clearing first keeps repeated calls, such as a cached build followed by a download,
            // from duplicating rows.
            mTrackList.removeAllViews();
            for(int i=0; i<tracks.size(); i++) {
                SoundCloudTrackRealmObject track = tracks.get(i);
                SoundCloudTrackView trackView = new SoundCloudTrackView(activity);
                // The stream URL gets the Settings postfix appended, and the duration string must
                // parse as an integer of milliseconds or Integer.parseInt throws.
                trackView.setParams(track.getWaveform_url(),
                        track.getStream_url() + Settings.LDP_SOUNDCLOUD_APP_ID_POSTFIX,
                        track.getTitle(), track.getPlaylistTitle(),
                        MiscUtils.msToMinSecTime(Integer.parseInt(track.getDuration())),
                        mOnSoundCloudViewInitListener, getMainActivity(), -1);
                trackView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.space_x2), 0, 0);
                mTrackList.addView(trackView);
                // Breaking after index 2 caps the list at three rows, indexes 0, 1 and 2.
                if (i == 2) break;
            }
            // The buy button uses the newest track's purchase URL as is, without formatUrl, and is
            // hidden when that URL is null.
            if ((tracks.size() > 0) && (tracks.get(0).getPurchase_url() != null)) {
                mTracksSection.findViewById(R.id.fragment_profile_buy_album_button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tracks.get(0).getPurchase_url()));
                        activity.startActivity(browserIntent);
                    }
                });
                mTracksSection.findViewById(R.id.fragment_profile_buy_album_button).setVisibility(View.VISIBLE);
            } else {
                mTracksSection.findViewById(R.id.fragment_profile_buy_album_button).setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * The one track view that last reported onInit; paused in onPause and released on detach.
	 */
	private SoundCloudTrackView mCurrentSoundCloudTrackView;
	/**
	 * Keeps at most one active track view by releasing the previous one before remembering the new
	 * one.
	 */
	private OnSoundCloudViewInitListener mOnSoundCloudViewInitListener = new OnSoundCloudViewInitListener() {
		
		@Override
		public void onInit(SoundCloudTrackView view, int pos) {
			if(mCurrentSoundCloudTrackView != null) {
				mCurrentSoundCloudTrackView.release();
			}
			mCurrentSoundCloudTrackView = view;
		}
	};

	/**
	 * Pauses playback of the current track without releasing it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(mCurrentSoundCloudTrackView != null) {
			mCurrentSoundCloudTrackView.forcePause();
		}
	}

	// вызываем только после первой отрисовки вью,
	// иначе не сработает
	private void setupGradientOverlay() {
	    // The overlay factor is cover size over image height, scaled by 1.35 and capped at 1, for
	    // example 300 / 900 * 1.35 = 0.45; an image height of 0 gives infinity, which the cap
	    // turns into 1.
	    int gradientColor = getResources().getColor(R.color.ldp_background_grey_dark);

        int heightCover = getResources().getDimensionPixelSize(R.dimen.ldp_preset_list_item_cover_size);
        int heightImage = mArtistImage.getHeight();
        float k = (float)heightCover / heightImage;
        k = k * 1.35f;

        float k1 = k > 1.0f ? 1.0f : k;
        ImageProcessingUtils.setupGradientOverlay(mGradientOverlay, true, gradientColor, k1);
    }

    /**
     * Shows the pressed icon during down and move events and the normal icon on any other action;
     * returning false lets the click handling still run.
     */
    private OnTouchListener mButtonShareTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    mShareButton.setImageResource(R.drawable.icon_share_pressed);
                    break;
                }
                default: {
                    mShareButton.setImageResource(R.drawable.icon_share);
                }

            }
            return false;
        }
    };

    /**
     * Same as mButtonShareTouchListener, using the black icon pair active while the title bar is
     * solid.
     */
    private OnTouchListener mButtonShareBlackTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    mShareButton.setImageResource(R.drawable.icon_share_black_pressed);
                    break;
                }
                default: {
                    mShareButton.setImageResource(R.drawable.icon_share_black);
                }

            }
            return false;
        }
    };

    // вставить дочек только после того, как разметка
    // определена, иначе getHeight вернет 0
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout() {
            // Later layout passes return at once; only the first one sizes and restores.
            if (!mIsFirstCall) {
                return;
            }
            mIsFirstCall = false;
            // высчитываем высоту раздела сэмплпаков под скроллвью
            int scrollHeight =  mScrollView.getHeight();
            int buttonsHeight =  mButtonSoundpacks.getHeight();
            int sectionLocation[] = new int[2];
            mButtonSoundpacks.getLocationOnScreen(sectionLocation);

            // The soundpacks section gets the scroll view's height minus the tab button's
            // on-screen top and its height, for example 1600 - 700 - 100 = 800 px.
            int height = scrollHeight - sectionLocation[1] - buttonsHeight;
            mSectionSoundpacks.getLayoutParams().height = height;
            mSectionSoundpacks.requestLayout();
            mSectionSoundpacks.invalidate();

            // Restoring happens here because scrollTo and scrollToPosition need a laid-out view.
            if (mIsBackPress) {
                // восстанавливаем последний открытый раздел и прокрутку
                if (mLastSectionProfile) {
                    selectProfileSection();
                } else {
                    selectSoundpacksSection();
                }
                // The scroll tracker is added after scrollTo, and only on this back-press path, so
                // mLastProfileScrollY changes only after a restore.
                mScrollView.scrollTo(0, mLastProfileScrollY);
                mScrollView.getViewTreeObserver()
                        .addOnScrollChangedListener(mLastProfileScrollYListener);
                // уже и не нужно ниче, можно только лист прокрутить
                mPresetsRecyclerView.scrollToPosition(mLastPresetsVisiblePosition);
            } else {
                selectProfileSection();
            }

        }
    };

    /**
     * Copies each new scroll offset into the static field so the next restore returns to it.
     */
    private ViewTreeObserver.OnScrollChangedListener mLastProfileScrollYListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mLastProfileScrollY = mScrollView.getScrollY();
        }
    };

	// Listener to call when Soundcloud loads playlist
	ArtistPlaylistsUpdateListener mSoundCloudListener = new ArtistPlaylistsUpdateListener() {

		@Override
		public void onPlaylistUpdated(boolean isSuccess, Object...objects) {
			// The listener may be called from the worker or directly from loadArtistData, so the
			// section is always built on the UI thread.
			getMainActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// если фрагмент закрыт, то вьюшки не будет,
					// игнорировать
                    if (mIsDetached) return;


					// isSuccess is ignored: the placeholder is hidden and the section is built
					// from whatever the database holds.
					mLoadingSoundCloudView.setVisibility(View.GONE);
					setupSoundCloudSection(getMainActivity());
				}
			});
		}
	};

    // Listener to call when Youtube loads playlist
    ArtistPlaylistsUpdateListener mYoutubeListener = new ArtistPlaylistsUpdateListener() {

        @Override
        public void onPlaylistUpdated(boolean isSuccess, Object...objects) {
            // Posted to the UI thread for the same reason as the SoundCloud listener.
            getMainActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mIsDetached) return;

                    // Hides the YouTube placeholder and rebuilds the video section from the
                    // database, whether or not the download succeeded.
                    mLoadingYoutubeView.setVisibility(View.GONE);
                    setupVideoSection(getMainActivity());
                }
            });

        }
    };

    // for every video item
    ArtistPlaylistsUpdateListener mYoutubeViewsListener = new ArtistPlaylistsUpdateListener() {

        @Override
        public void onPlaylistUpdated(boolean isSuccess, final Object...objects) {
            // The view count arrives as a String in objects[0]; an empty argument list or a null
            // first value leaves the view unchanged.
            getMainActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mIsDetached) return;
                    if (objects.length > 0) {
                        if (objects[0] != null) {
                            mVideoView.setViews((String)objects[0]);
                        }
                    }
                }
            });

        }
    };

}
