/*
 * Shows one preset's preview screen, filled from the config at mPresetIndex in mDataSet, in either
 * a simple or a rich layout. updatePresetInfo picks the layout, points the shared image, title and
 * container fields at that layout's views, then runs the setup steps that fill cover, description,
 * tags, action buttons, video card, link buttons and the artist button. Audio preview uses one
 * lazily created MediaPlayer: playClickHandler and pauseClickHandler swap each other onto the tap
 * targets, and resetAudioControls releases the player and restores the play handler.
 * mIsRichPreviewImageLoaded decides whether the blurred cover background may still be redrawn, and
 * mLastVideoId and mLastAudioPreviewUrl stop the same media from being loaded twice.
 */
package com.calrozo.sellebex24base.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.videoFeed.VideoFeedInfo;
import com.calrozo.sellebex24base.videoFeed.VideoFeedWorker;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistRealmObject;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.androidViews.TypefaceTextView;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import io.realm.Realm;

import java.io.IOException;

public class PreviewPresetFragment extends PreviewPresetFragmentBase{

	/**
	 * Set true in onPrepared and false in resetAudioControls; while a player exists but this is
	 * false, play taps are ignored because the source is still loading.
	 */
	private boolean mAudioPlayerIsPrepared = false;
	/**
	 * True in the rich layout, where the header container is also a play/pause tap target and must
	 * be swapped along with the audio container.
	 */
	private boolean mUseRichClickListener = false;

	/**
	 * Becomes true once the rich header image is shown; after that no blur pass may redraw
	 * mBackgroundImage, or it would cover the real header image.
	 */
	private boolean mIsRichPreviewImageLoaded = false;

	public PreviewPresetFragment(Context context) {
		super(context);
	}

	@Override
	public void onUserLoggedOut(){
		// Rebuilds the screen for the current mPresetIndex so buttons that depend on login, such
		// as buy versus download, are recomputed.
		updatePresetInfo(0);
	}

	@Override
	protected void updatePresetInfo(int index) {
		// -1 means no preset is selected, so there is no config to read.
		if(mPresetIndex == -1){
			return;
		}

		final PresetConfigInfo info = mDataSet.getPresetConfigInfo(mPresetIndex);
		mPresetName = info.getName();
		mHasRichPreview = info.hasRichPreview();

		// Chooses which background view mBackgroundImage refers to; this must happen before
		// setupHeaderImage and setBlurImageBackground, which both draw into it.
		if(mHasRichPreview){
			findViewById(R.id.preset_preview_simple_container).setVisibility(View.GONE);
			findViewById(R.id.preset_preview_rich_container).setVisibility(View.VISIBLE);
			mBackgroundImage = (WebImageView) findViewById(R.id.preset_preview_background_image_rich);
			findViewById(R.id.preset_preview_background_image).setVisibility(View.GONE);

			mAudioPreviewRichPositionLine.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.preset_preview_simple_container).setVisibility(View.VISIBLE);
			findViewById(R.id.preset_preview_rich_container).setVisibility(View.GONE);
			mBackgroundImage = (WebImageView) findViewById(R.id.preset_preview_background_image);
			findViewById(R.id.preset_preview_background_image_rich).setVisibility(View.GONE);
			mAudioPreviewRichPositionLine.setVisibility(View.GONE);
		}

		// Prepares audio without playing; for an already loaded URL it returns at once. It runs
		// before setupAudioPreviewContainer, so the container fields may still be null on first
		// display, which resetAudioControls checks for.
		preloadAudioPreviewAndPlay(false);
		setupCoverImageBitmap(info);
		setupDescription(info);
		setupTitle(info);
		setupAudioPreviewContainer(info);

		setupTagsContainer(info, (LinearLayout)findViewById(R.id.preset_preview_tags_container), getMainActivity());

		setupButtons(info);
		setupHeaderImage(info);
		setupVideoPreview(info.getVideoId(), info.getName());
		setupRichPreviewButtons(info);

		setupArtistPreviewButton(info);

		// Draws the blurred fallback right away from whatever cover bitmap is known; the cover
		// image callback redraws it once the real cover arrives.
		if(!mIsRichPreviewImageLoaded){
			setBlurImageBackground(mHasRichPreview);
		}
	}

	/**
	 * The button is hidden when the build flag turns artist profiles off, when no stored artist's
	 * name equals the preset's creator, or when an artist profile is already on the back stack.
	 */
	private void setupArtistPreviewButton(final PresetConfigInfo info) {
		if(VersionConfig.NO_ARTIST_PROFILE){
			mButtonArtistInfo.setVisibility(View.GONE);
		} else {
			Realm realm = Realm.getDefaultInstance();
			// The Realm query runs inside a transaction that is cancelled, so nothing is written.
			realm.beginTransaction();
			final ArtistRealmObject artist = realm.where(ArtistRealmObject.class)
					.equalTo("name", info.getCreatedBy())
					.findFirst();
			realm.cancelTransaction();

			if(artist == null || getMainActivity().backStackHasArtistProfileFragment()){
				mButtonArtistInfo.setVisibility(View.GONE);
			} else {

				mButtonArtistInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putString("name", info.getCreatedBy());
						// Passes the creator name under the key "name" to the fragment that is
						// opened.
						getMainActivity().replaceFragment(13, false, b);
					}
				});
			}
		}
	}

	/**
	 * The cover loads asynchronously; the listener moves to the UI thread and does nothing if the
	 * fragment has been detached meanwhile.
	 */
	private void setupCoverImageBitmap(final PresetConfigInfo info) {
		// Picture
		if(info.hasRichPreview()){
			mCoverImage = (WebImageView)findViewById(R.id.preset_preview_cover_image_rich);
		} else {
			mCoverImage = (WebImageView)findViewById(R.id.preset_preview_cover_image);
		}
		mCoverImage.setImageUrl(info.getCoverImage(), new OnImageSetListener(){

			@Override
			public void onImageSet(final Bitmap bitmap) {
				getMainActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mIsDetached)
							return;

						mCoverImage.setImageBitmap(bitmap, true);

						if(!mIsRichPreviewImageLoaded) {
							mCoverImageBitmap = bitmap;
							// The blur source becomes the loaded cover; the sizing mode here
							// follows whether a rich profile image URL is set, not hasRichPreview.
							setBlurImageBackground(!info.getRichPreviewProfileImage().equals(""));
						}
					}
				});
			}
		});
	}

	private void setupDescription(PresetConfigInfo info) {
		// Prefers the locale's rich description and falls back to the plain one; when neither
		// yields text, the view is hidden.
		String description = MiscUtils.getHashMapStringForCurrentLocale(info.getRichDescription(), getMainActivity());
		if(description == null){
			description = MiscUtils.getHashMapStringForCurrentLocale(info.getDescription(), getMainActivity());
		}

		TextView descriptionTextView = (TextView)findViewById(R.id.preset_preview_description);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)descriptionTextView.getLayoutParams();
		if(description != null) {
			descriptionTextView.setVisibility(View.VISIBLE);
			descriptionTextView.setText(description);
		}
		else {
			descriptionTextView.setVisibility(View.GONE);
		}

		if(info.hasRichPreview()){
			params.gravity = Gravity.LEFT;
		} else {
			params.gravity = Gravity.CENTER_HORIZONTAL;
		}
		// Reassigning the params makes the new gravity take effect: left in the rich layout,
		// centered in the simple one.
		descriptionTextView.setLayoutParams(params);
	}

	private void setupTitle(PresetConfigInfo info) {
		// Title
		if(info.hasRichPreview()){
			mPresetTitle = (TextView)findViewById(R.id.preset_preview_rich_title_rich);

			TextView authorNameTextView = (TextView)findViewById(R.id.preset_preview_created_by_rich);

			// Only the rich layout has an author line; an empty creator hides it.
			if(!info.getCreatedBy().equals("")){
				authorNameTextView.setText(info.getCreatedBy());
			} else {
				authorNameTextView.setVisibility(View.GONE);
			}
		} else {
			mPresetTitle = (TextView)findViewById(R.id.preset_preview_title);
		}
		mPresetTitle.setText(info.getName());
	}

	private void setupAudioPreviewContainer(PresetConfigInfo info) {

		// The audio section is shown only when the preset has an audio preview URL.
		if(info.hasRichPreview()) {
			if(!info.getAudioPreview().equals("")){
				findViewById(R.id.preset_audio_preview_container_rich).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.preset_audio_preview_container_rich).setVisibility(View.GONE);
			}
			findViewById(R.id.preset_audio_preview_container).setVisibility(View.GONE);

			mPreviewHeaderContainer = ((LinearLayout)findViewById(R.id.preset_preview_header_container_bottom_rich));
			mAudioPreviewContainer = ((LinearLayout)findViewById(R.id.preset_audio_preview_container_rich));
			// In the rich layout, taps go to the header container, so the audio container's own
			// listener is cleared.
			mAudioPreviewContainer.setOnClickListener(null); //remove click handlers
			mUseRichClickListener = true;
			mPreviewHeaderContainer.setOnClickListener(playClickHandler); //attach to top level
		} else {

			findViewById(R.id.preset_audio_preview_container_rich).setVisibility(View.GONE);
			if(!info.getAudioPreview().equals("")) {
				findViewById(R.id.preset_audio_preview_container).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.preset_audio_preview_container).setVisibility(View.GONE);
			}

			// Both branches use the rich header container, so the simple layout clears that
			// container's listener and taps reach only the audio container.
			mPreviewHeaderContainer = ((LinearLayout)findViewById(R.id.preset_preview_header_container_bottom_rich));
			mAudioPreviewContainer = ((LinearLayout)findViewById(R.id.preset_audio_preview_container));
			mAudioPreviewContainer.setOnClickListener(playClickHandler);
			mUseRichClickListener = false;
			mPreviewHeaderContainer.setOnClickListener(null); //remove top level handler
		}
	}

	/**
	 * Static so other screens can build the same tag chips from any activity; existing chips are
	 * removed first so repeated calls do not pile them up.
	 */
	public static void setupTagsContainer(PresetConfigInfo info, LinearLayout tagsContainer, Activity activity) {
		tagsContainer.removeAllViews();
		LinearLayout.LayoutParams tagsContainerLayoutParams = (LinearLayout.LayoutParams)tagsContainer.getLayoutParams();
		// The current top margin is kept; only side margins and gravity change with the layout.
		int topMarginPixels = tagsContainerLayoutParams.topMargin;
		if(info.hasRichPreview()){
			tagsContainerLayoutParams.gravity = Gravity.LEFT;
			tagsContainerLayoutParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.space_x2), //left
					topMarginPixels, //top
					0, 0); //right, bottom
		} else {
			tagsContainerLayoutParams.gravity = Gravity.CENTER;
			tagsContainerLayoutParams.setMargins(0, topMarginPixels, 0, 0);
		}

		tagsContainer.setLayoutParams(tagsContainerLayoutParams);

		//add tags
		String[] tags = info.getTags().split(";");
		for(int i = 0; i < tags.length; i++){
			TypefaceTextView tagText = new TypefaceTextView(activity);
			tagText.setTextColor(activity.getResources().getColor(R.color.ldp_dp24_color_main));
			tagText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.ldp_menu_subitem_font_size));

			// The themed getDrawable overload needs API 21, so older devices use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 21) {
				tagText.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_rectangle_tag_background));
			} else {
				tagText.setBackground(activity.getResources().getDrawable(R.drawable.rounded_rectangle_tag_background, activity.getTheme()));
			}
			tagText.setText("#" + tags[i]);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.space);
			// Every chip except the last gets a right margin, so spacing appears only between
			// chips.
			int rightmargin = i != (tags.length - 1) ? activity.getResources().getDimensionPixelSize(R.dimen.space) : 0;
			params.setMargins(0, 0, rightmargin, 0);
			tagText.setPadding(padding, 0, padding, 0);
			tagText.setGravity(Gravity.CENTER);

			// A non-empty preset color, parsed by Color.parseColor, overrides the default text
			// color.
			if(!info.getColor().equals("")){
				tagText.setTextColor(Color.parseColor(info.getColor()));
			}

			tagsContainer.addView(tagText, params);
		}
	}

	private void setupButtons(final PresetConfigInfo info) {
		//hide all buttons first
		mButtonBuy.setVisibility(View.GONE);
		mButtonOpen.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mButtonDownload.setVisibility(View.GONE);
		mButtonLoginToBuy.setVisibility(View.GONE);

		//define download click handler
		mButtonDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MiscUtils.log("preset preview mButtonDownload click", false);

				// The config is read again at click time by the current mPresetIndex rather than
				// the info captured at setup.
				final PresetConfigInfo itemInfo = mDataSet.getPresetConfigInfo(mPresetIndex);
				if(!getMainActivity().checkExternalStoragePermissions(3, itemInfo.getId(), false)){
					MiscUtils.log("requesting permission by download button click", false);
					// Without storage permission the click ends here;
					// onExternalStoragePermissionGranted queues the download later if its bundle
					// carries a preset id.
					return;
				}

				getMainActivity().addPresetDownloadToQueue(itemInfo);
				getMainActivity().showDownloadingDialog(itemInfo);
				MiscUtils.log("Preset " + itemInfo.getId() + " was added to download queue", false);
			}
		});

		// All four buttons share one tint: the preset color when set, otherwise the main light
		// color.
		int buttonColor = getResources().getColor(R.color.ldp_dp24_color_main_light);
		if( !(info.getColor().equals(""))){
			buttonColor = Color.parseColor(info.getColor());
		}

		MiscUtils.setViewBackgroundTint(mButtonBuy, buttonColor);
		MiscUtils.setViewBackgroundTint(mButtonLoginToBuy, buttonColor);
		MiscUtils.setViewBackgroundTint(mButtonDownload, buttonColor);
		MiscUtils.setViewBackgroundTint(mButtonOpen, buttonColor);

		// Passed to isPresetDownloaded as true when storage permission has not been granted yet.
		boolean doNotCheckPermissions = !getMainActivity().isExternalStoragePermissionAlreadyGranted();
		// A non-empty paid id marks a paid preset: with access it shows open or download as free
		// presets do; without access it shows buy, or the progress bar while a server task is
		// running.
		if(!info.getPaidPresetId().equals("")) {
			mButtonBuy.setText(getResources().getString(R.string.subscriptions_premium_preset_get));
			if (getMainActivity().isPresetAccessGranted(info)) {
				if (FileSystemHelper.isPresetDownloaded(getMainActivity(), info.getId(), doNotCheckPermissions)) {
					mButtonOpen.setVisibility(View.VISIBLE);
				} else {
					mButtonDownload.setVisibility(View.VISIBLE);
				}
			} else {
				if (!getMainActivity().isServerWorkerTaskInProgress()) {
					mButtonBuy.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		} else {

			if(FileSystemHelper.isPresetDownloaded(getMainActivity(), info.getId(), doNotCheckPermissions)){
				mButtonOpen.setVisibility(View.VISIBLE);
			} else{
				mButtonDownload.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setupVideoPreview(String videoId, String presetName) {
		// The card reloads only when the video id changes, so re-rendering the same preset keeps
		// the card as it is.
		if(!videoId.equals("") && !videoId.equals(mLastVideoId)){
			mLastVideoId = videoId;
			mLastPresetName = presetName;

			mYoutubeView.setVisibility(View.VISIBLE);

			String previewThumbnail = YoutubeUtils.getYoutubeBestMatchingPreview(videoId, MiscUtils.getScreenWidthInPixels(getMainActivity()));

			VideoFeedWorker worker = getMainActivity().getVideoFeedWorker();

			VideoFeedInfo value = worker.getVideoFeedInfoFromCache(mLastVideoId);

			mYoutubeView.setImageUrl(previewThumbnail, getMainActivity());
			mYoutubeView.setVisibility(View.VISIBLE);

			// A cached feed entry fills title, description and views at once; otherwise the card
			// starts in simple mode with only the id.
			if(value != null) {
				mYoutubeView.setParams(getMainActivity(),
						value.getTitle(),
						value.getDescription(),
						value.getVideoId(),
						false,
						false);

				mYoutubeView.setViews(value.getViews());
			} else {
				mYoutubeView.setParamsForSimpleMode(getMainActivity(), mLastVideoId, false, false);
			}

			// Asks for fresh feed data, which comes back through onVideoFeedDataCacheUpdated.
			worker.tryUpdateCacheValue(mLastVideoId);
		}

		// An empty id hides the card, including one left over from a previous preset.
		if(videoId.equals("")){
			mYoutubeView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onVideoFeedDataCacheUpdated(VideoFeedInfo info) {
		if(info == null)
			return;

		MiscUtils.log("PreviewPresetFragment recieved onVideoFeedDataCacheUpdated for info: " + info.getVideoId() + ", was waiting for id: " + mLastVideoId, false);

		// Updates for other ids are ignored, so a late reply for a preset shown earlier does not
		// overwrite the current card.
		if(mLastVideoId.equals(info.getVideoId())){
			mYoutubeView.setParams(getMainActivity(),
					info.getTitle(),
					info.getDescription(),
					info.getVideoId(),
					false,
					false);

			mYoutubeView.setViews(info.getViews());
			mYoutubeView.setVisibility(View.VISIBLE);
		}
	}

	private void setupHeaderImage(PresetConfigInfo info) {
		// The rich position line takes the preset color when one is set.
		if( !(info.getColor().equals(""))){
			mAudioPreviewRichPositionLine.setBackgroundColor(Color.parseColor(info.getColor()));
		}

		if(!info.getRichPreviewProfileImage().equals("")){
			// Loads the rich header image into mBackgroundImage; on arrival, on the UI thread and
			// only while attached, it replaces the blurred background.
			mBackgroundImage.setImageUrl(info.getRichPreviewProfileImage(), new OnImageSetListener() {
				@Override
				public void onImageSet(final Bitmap bitmap) {
					getMainActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(mIsDetached){
								return;
							}
							onDownloadRichPreviewImageCompleted(bitmap, PreviewPresetFragment.this);
						}
					});
				}
			});
		}
	}

	private void setupRichPreviewButtons(final PresetConfigInfo info) {
		LinearLayout richButtonsContainer = (LinearLayout)findViewById(R.id.preset_rich_preview_extra_buttons_container);
		// Up to two extra link buttons are shown; with a count of 1 the second is hidden, and
		// counts above 2 show only the first two.
		if(info.getRichButtonCount() > 0) {
			richButtonsContainer.setVisibility(View.VISIBLE);

			int[] buttonIds = new int[2];
			buttonIds[0] = R.id.preset_rich_preview_extra_button_1;
			buttonIds[1] = R.id.preset_rich_preview_extra_button_2;

			for(int i = 0; i < 2; i++){
				TextView button = (TextView)richButtonsContainer.findViewById(buttonIds[i]);
				if(info.getRichButtonCount() > i){
					button.setText(info.getRichButtonName(i));
					button.setVisibility(View.VISIBLE);
					// A final copy of the loop index is needed for the anonymous listener to
					// capture it.
					final int index = i;
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Analytics gets the label "<preset name> - <button name>".
							GoogleAnalyticsUtil.trackPromoButtonClick(getContext(), mPresetName + " - " + info.getRichButtonName(index));

							try {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getRichButtonLink(index)));
								getMainActivity().startActivity(i);
							} catch (ActivityNotFoundException e) {
								// link may lack a scheme, retry as http
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + info.getRichButtonLink(index)));
								getMainActivity().startActivity(i);
							}
						}
					});
				} else {
					button.setVisibility(View.GONE);
				}

			}
		} else {
			richButtonsContainer.setVisibility(View.GONE);
		}
	}

	private void onDownloadRichPreviewImageCompleted(Bitmap bitmap, View rootView) {
		MiscUtils.log("onDownloadRichPreviewImageCompleted", false);
		mBackgroundImage.setImageBitmap(bitmap, true);
		// Marking the header image as loaded stops later cover callbacks and updatePresetInfo
		// calls from drawing a blur over it.
		mIsRichPreviewImageLoaded = true;
	}

	/**
	 * Blurs a small copy of the cover and stretches it over the background view.
	 */
	private void setBlurImageBackground(boolean hasRichPreview) {

		Bitmap lastbitmap = mBackgroundBitmap;
		// Simple layout: a 48x24 bitmap stretched with FIT_XY to fill the parent. Rich layout: a
		// 3:2 bitmap of 24x16 in a view whose height is two thirds of screen width, e.g. 1080 px
		// wide gives 720 px.
		if(!hasRichPreview){
			mBackgroundBitmap = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mBackgroundImage.setLayoutParams(params);
			mBackgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			mBackgroundBitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);

			mBackgroundImage.getLayoutParams().height = (int)(MiscUtils.getScreenWidthInPixels(getMainActivity())*2f/3f);

			mBackgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		// Until the cover has loaded, the default menu cover drawable is the blur source.
		if(mCoverImageBitmap == null){
			mCoverImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_menu_cover_default);
		}

		ImageProcessingUtils.copyImagePartForBlur(mBackgroundBitmap, mCoverImageBitmap);

		ImageProcessingUtils.blurBitmap(mBackgroundBitmap);

		mBackgroundImage.setImageBitmap(mBackgroundBitmap);
		// A transparent background keeps only the blurred bitmap visible.
		mBackgroundImage.setBackgroundColor(0);
		mBackgroundImage.requestLayout();
	}

	/**
	 * A prepared player resumes; a player still preparing makes the tap do nothing, returning
	 * before handlers swap or analytics fire; no player means the preview is loaded with autoplay.
	 */
	View.OnClickListener playClickHandler = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			MiscUtils.log("preset preview playClickHandler", false);

			if(mAudioPlayer != null) {
				if(mAudioPlayerIsPrepared){
					mAudioPlayer.start();
					setAudioPauseButtonVisible();
				} else {
					return;
				}
			} else {
				// Marks the load as user-started so that load errors show a toast.
				mMediaPlayerStartedByUser = true;
				preloadAudioPreviewAndPlay(true);
			}

			// After starting, the next tap on the same targets pauses.
			mAudioPreviewContainer.setOnClickListener(pauseClickHandler);
			if(mUseRichClickListener) {
				mPreviewHeaderContainer.setOnClickListener(pauseClickHandler);
			}

			GoogleAnalyticsUtil.trackListenToAudioPreviewPreset(getContext(), mPresetName);
		}
	};

	View.OnClickListener pauseClickHandler = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			MiscUtils.log("preset preview pauseClickHandler", false);

			if(mAudioPlayer != null){
				// Pausing keeps the player and its position, so the next play tap resumes instead
				// of reloading.
				mAudioPlayer.pause();
				setAudioPlayButtonVisible();
			}

			mAudioPreviewContainer.setOnClickListener(playClickHandler);
			if(mUseRichClickListener) {
				mPreviewHeaderContainer.setOnClickListener(playClickHandler);
			}
		}
	};

	@Override
	protected void preloadAudioPreviewAndPlay(final boolean startAfterLoad) {
		final PresetConfigInfo presetConfig = mDataSet.getPresetConfigInfo(mPresetIndex);
		// Returns early when there is no preview URL, or when only a preload is asked for and that
		// URL is already loaded.
		if(	presetConfig.getAudioPreview().equals("") ||
			(!startAfterLoad && presetConfig.getAudioPreview().equals(mLastAudioPreviewUrl))){
			//no preview url or already loaded
			return;
		}

		// A different URL means a different preset, so the old player is released before the new
		// one is created.
		if(!presetConfig.getAudioPreview().equals(mLastAudioPreviewUrl)){
			//new preset to be played
			resetAudioControls();
		}

		mLastAudioPreviewUrl = presetConfig.getAudioPreview();

		// A missing player is created and prepared; an existing one belongs to the same URL and is
		// just started.
		if(mAudioPlayer == null) {
			mAudioPlayer = new MediaPlayer();
			try {
                mAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // On error the player is released; the error's extra code is kept, and a
                        // toast appears only for a load the user started, showing the I/O text for
                        // MEDIA_ERROR_IO or Integer.MIN_VALUE and "code N" otherwise.
                        resetAudioControls();
                        mMediaPlayerLoadingErrorCode = extra;
                        if(mMediaPlayerStartedByUser){
                            String errorMsgText = mMediaPlayerLoadingErrorCode != MediaPlayer.MEDIA_ERROR_IO && mMediaPlayerLoadingErrorCode != Integer.MIN_VALUE ?
									"code " + mMediaPlayerLoadingErrorCode :
									getResources().getString(R.string.preview_loading_error_io);

                            ToastFactory.makeText(getContext(),
                                    getResources().getString(R.string.preview_loading_error, errorMsgText),
                                    Toast.LENGTH_LONG).show();
                            // Cleared so that a later preload not started by a tap shows no toast.
                            mMediaPlayerStartedByUser = false;
                        }
                        return false;
                    }
                });

				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mAudioPlayerIsPrepared = true;
						if(startAfterLoad) {
							mp.start();
							setAudioPauseButtonVisible();
						} else {
							setAudioPlayButtonVisible();
						}

						// Any earlier progress thread is finished first, so only one updates the
						// position line.
						if(mUpdateProgressBarThread != null ){
							mUpdateProgressBarThread.finish();
						}
						mUpdateProgressBarThread = new UpdateProgressBarThread();
						mUpdateProgressBarThread.start();
					}
				});

				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						resetAudioControls();
					}
				});

				// setDataSource is the call here that can throw the IOException caught below.
				mAudioPlayer.setDataSource(getContext(), Uri.parse(presetConfig.getAudioPreview()));
				mAudioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mAudioPlayer.prepareAsync(); // prepare async to not block main thread
			} catch (IOException ex) {
				MiscUtils.log("Exception: " + ex.getMessage(), true);

				ToastFactory.makeText(getContext(), getResources().getString(R.string.preview_loading_error), Toast.LENGTH_LONG).show();

				// Releases the half-built player so that the next play tap starts over.
				resetAudioControls();

				ex.printStackTrace();
				return;
			}

			// The spinner is shown until onPrepared replaces it with the play or pause button.
			setAudioProgressBarVisible();
		} else {
			mAudioPlayer.start();
			setAudioPauseButtonVisible();
		}
	}

	/**
	 * Returns audio to idle: play button, zero-width position lines, no player, no progress thread
	 * and play handlers on the tap targets.
	 */
	private void resetAudioControls(){
		setAudioPlayButtonVisible();

		mAudioPreviewPositionLine.getLayoutParams().width = 0;
		mAudioPreviewRichPositionLine.getLayoutParams().width = 0;

		if(mAudioPlayer != null) {
			if(mAudioPlayer.isPlaying())
				mAudioPlayer.stop();
			// The player is released and nulled so the next play creates a fresh one with new
			// listeners.
			mAudioPlayer.release();
			mAudioPlayer = null;
		}

		if(mUpdateProgressBarThread != null){
			mUpdateProgressBarThread.finish();
			mUpdateProgressBarThread = null;
		}

		mAudioPlayerIsPrepared = false;

		// The containers are null-checked because this can run before setupAudioPreviewContainer
		// has assigned them.
		if(mAudioPreviewContainer != null) {
			mAudioPreviewContainer.setOnClickListener(playClickHandler);
		}
		if(mPreviewHeaderContainer != null && mUseRichClickListener) {
			mPreviewHeaderContainer.setOnClickListener(playClickHandler);
		}
	}

	@Override
	public void onExternalStoragePermissionGranted(Bundle extraBundle) {
		super.onExternalStoragePermissionGranted(extraBundle);
		// The data set is reloaded from stored config and the preset looked up by id, not by
		// index; an unknown id queues nothing.
		if(extraBundle != null && extraBundle.containsKey("PREVIEW_PRESET_FRAGMENT_DOWNLOAD_PRESET_ID")){
			String presetId = extraBundle.getString("PREVIEW_PRESET_FRAGMENT_DOWNLOAD_PRESET_ID");
			mDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(getMainActivity());
			PresetConfigInfo info = mDataSet.getPresetConfigInfoById(presetId);
			if(info == null)
				return;

			getMainActivity().addPresetDownloadToQueue(info);
			getMainActivity().showDownloadingDialog(info);
		}
	}
}
