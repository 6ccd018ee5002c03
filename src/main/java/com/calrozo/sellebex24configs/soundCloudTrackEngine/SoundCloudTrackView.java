/*
 * Row view that shows a track's title, album title and duration over a waveform image, and plays
 * the track's stream with MediaPlayer. setParams binds the data and starts the waveform load. The
 * first button press calls initMediaPlayer, and playback starts only once
 * checkIfInitializationCompleted sees both the waveform bitmap and the prepared player. While
 * playing, a Handler redraws a copy of the waveform every 200 ms, tinting the played fraction in
 * the active colour. continueMediaPlayer and releaseSaveMediaPlayer let a playing player move
 * between views, while release tears the whole session down.
 */
package com.calrozo.sellebex24configs.soundCloudTrackEngine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrozo.sellebex24configs.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SoundCloudTrackView extends LinearLayout
{
	WebImageView mWaveform;
	ProgressBar mProgressBar;
	TextView mDuration;
	TextView mTitle;
	ImageView mPlayPauseButton;
	ImageView mWaverformOverlay;
	MediaPlayer mMediaPlayer;
	TextView mAlbumTitle;
	/**
	 * Copy of the waveform filled with the inactive colour; the progress runnable repaints its
	 * left part in place with the active colour, and it is recycled and rebuilt for each playback
	 * session.
	 */
	private Bitmap mOverlayBitmap;
	private Canvas mOverlayCanvas;
	private Paint mOverlayPaint;
	private Bitmap mWaveformBitmap;

	/**
	 * -1 until setParams supplies the position that is passed back to the listener in onInit.
	 */
	private int mBoundPosition = -1;

	OnSoundCloudViewInitListener mOnSoundCloudViewInitListener;

	private int mActiveColor;
	private int mInactiveColor;

	/**
	 * Written from the image callback, which may run off the UI thread, hence volatile; it also
	 * stops onWaveformImageLoaded from acting twice for one setParams.
	 */
	private volatile boolean mIsWaveformReady = false;
	private boolean mIsMediaPlayerReady = false;

	private ColorFilter mOverlayColorFilter;

	private Rect mSrcRect = new Rect();
	private Rect mDstRect = new Rect();

	private Handler mHandler;

	/**
	 * True only while a player taken over by continueMediaPlayer is already playing; it makes the
	 * next togglePlayPause resume progress drawing instead of pausing or calling start again.
	 */
	private boolean mShouldContinueWithMediaPlayer = false;

	/**
	 * Weak so this view does not keep a finished activity alive; the image callback returns early
	 * once the reference has been cleared.
	 */
	WeakReference<Activity> mActivity;

	public SoundCloudTrackView(Context context) {
		super(context);
		init(context);
	}

	public SoundCloudTrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SoundCloudTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public SoundCloudTrackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * All four constructors go through here; the layout is inflated into this LinearLayout and the
	 * child views are looked up once.
	 */
	private void init(Context context) {
		View rootView = inflate(context, R.layout.soundcloud_track_view, this);


		mWaveform = (WebImageView) rootView.findViewById(R.id.soundcloud_track_waveform);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.soundcloud_track_progress_bar);
		mDuration = (TextView) rootView.findViewById(R.id.soundcloud_track_duration);
		mTitle = (TextView) rootView.findViewById(R.id.soundcloud_track_title);
		mPlayPauseButton = (ImageView) rootView.findViewById(R.id.soundcloud_track_button_play);
		mWaverformOverlay = (ImageView) rootView.findViewById(R.id.soundcloud_track_waveform_overlay);
		mAlbumTitle = (TextView) rootView.findViewById(R.id.soundcloud_track_album_title);

	}

	/**
	 * Rebinds the view to a new track; it resets the waveform flag but leaves any existing player
	 * and overlay in place.
	 */
	public void setParams(final String waveformUrl, final String mp3Url, String title, String albumTitle, String duration, OnSoundCloudViewInitListener listener, final Activity activity, int boundPosition) {
		mBoundPosition = boundPosition;
		mActivity = new WeakReference<Activity>(activity);

		mTitle.setText(title);
		mAlbumTitle.setText(albumTitle);
		mDuration.setText(duration);

		mIsWaveformReady = false;

		int viewHeight = activity.getResources().getDimensionPixelSize(R.dimen.ldp_soundcloud_view_item_height);
		mInactiveColor = activity.getResources().getColor(R.color.soundcloud_track_background);
		mActiveColor = activity.getResources().getColor(R.color.soundcloud_track_foreground);
		// Must run after mActiveColor is read, because the filter bakes in that colour's RGB
		// values.
		createColorFilter();
		// Passes half the screen width and half the item height as the size arguments, e.g. 540
		// and 60 for a 1080 px screen and a 120 px item.
		mWaveform.setImageUrl(waveformUrl, MiscUtils.getScreenWidthInPixels(activity) / 2, viewHeight / 2, mInactiveColor, mOnImageSetListener);

		mOnSoundCloudViewInitListener = listener;

		mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWaveform.requestLayout();
				mWaveform.invalidate();
				// The first press creates and prepares a player; later presses only toggle it.
				if (mMediaPlayer == null) {
					initMediaPlayer(mp3Url);
				} else {
					togglePlayPause();
				}
			}
		});
	}

	/**
	 * Takes over a player from another view only if it is still playing, and releases it
	 * otherwise. The progress bar stays up until this view's waveform is ready; then
	 * checkIfInitializationCompleted resumes drawing without restarting playback.
	 */
	public void continueMediaPlayer(MediaPlayer soundCloudMediaPlayer) {
		if (soundCloudMediaPlayer.isPlaying()) {
			mMediaPlayer = soundCloudMediaPlayer;
			mIsMediaPlayerReady = true;

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					release();
				}
			});


			mShouldContinueWithMediaPlayer = true;

			mProgressBar.setVisibility(View.VISIBLE);
			mPlayPauseButton.setVisibility(GONE);

			checkIfInitializationCompleted();
		} else {
			soundCloudMediaPlayer.release();
		}

	}

	private void onWaveformImageLoaded(final Bitmap bitmap) {
		if (mIsWaveformReady) return;

		final Activity activity = mActivity.get();
		if (activity == null) return;

		// Set before posting, so a second callback that arrives before the runnable runs is
		// dropped.
		mIsWaveformReady = true;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWaveformBitmap = bitmap;
				mWaveform.setImageBitmap(bitmap, true);

				checkIfInitializationCompleted();
			}
		});
	}

	// Paints every pixel in the given colour, keeping the source alpha
	private Bitmap createBitmapForColor(Bitmap sourceBitmap, int r, int g, int b) {
		ColorFilter colorFilter;
		// Each colour row outputs a constant offset and alpha is copied, e.g. r = 200 gives every
		// pixel R = 200 whatever its source colour.
		ColorMatrix colorMatrix = new ColorMatrix(new float[]{0, 0, 0, 0, r,
				0, 0, 0, 0, g,
				0, 0, 0, 0, b,
				0, 0, 0, 1, 0}
		);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);

		// This createBitmap call returns a mutable bitmap, which the progress runnable later draws
		// into through mOverlayCanvas.
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		Paint paint = new Paint();
		paint.setColorFilter(colorFilter);
		canvas.drawBitmap(sourceBitmap, 0, 0, paint);
		return resultBitmap;
	}

	/**
	 * Same constant-colour matrix as createBitmapForColor, built for mActiveColor and reused on
	 * every progress tick.
	 */
	private void createColorFilter() {
		ColorMatrix colorMatrix = new ColorMatrix(new float[]{0, 0, 0, 0, Color.red(mActiveColor),
				0, 0, 0, 0, Color.green(mActiveColor),
				0, 0, 0, 0, Color.blue(mActiveColor),
				0, 0, 0, 1, 0}
		);
		mOverlayColorFilter = new ColorMatrixColorFilter(colorMatrix);
	}

	private OnImageSetListener mOnImageSetListener = new OnImageSetListener() {
		@Override
		public void onImageSet(Bitmap bitmap) {
			onWaveformImageLoaded(bitmap);
		}
	};

	private void initMediaPlayer(String url) {
		// The listener is notified before this view's player exists.
		mOnSoundCloudViewInitListener.onInit(this, mBoundPosition);

		mMediaPlayer = new MediaPlayer();
		try {
			mProgressBar.setVisibility(View.VISIBLE);
			mPlayPauseButton.setVisibility(GONE);
			mMediaPlayer.setDataSource(getContext(), Uri.parse(url));
			// prepareAsync returns at once; onPrepared later marks the player ready.
			mMediaPlayer.prepareAsync();

			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mIsMediaPlayerReady = true;

					checkIfInitializationCompleted();
				}
			});

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					release();
				}
			});

		} catch (IOException e) {
			// The IOException comes from setDataSource; the player is discarded and the button
			// restored, so the next press tries again.
			MiscUtils.log("Error loading soundcloud preview: " + e.getMessage(), true);
			e.printStackTrace();

			mMediaPlayer.release();
			mMediaPlayer = null;

			mProgressBar.setVisibility(View.GONE);
			mPlayPauseButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs both the prepared player and the waveform bitmap, because togglePlayPause builds the
	 * overlay from mWaveformBitmap; either may finish first, so both paths call this.
	 */
	private void checkIfInitializationCompleted() {
		if (mIsMediaPlayerReady && mIsWaveformReady) {
			mProgressBar.setVisibility(View.GONE);
			mPlayPauseButton.setVisibility(VISIBLE);
			togglePlayPause();
		}
	}

	/**
	 * Pauses a playing player unless it was just taken over; otherwise it builds the overlay on
	 * first use and starts or resumes the 200 ms progress loop.
	 */
	public void togglePlayPause() {
		if (mMediaPlayer == null) return;

		if (mMediaPlayer.isPlaying() && !mShouldContinueWithMediaPlayer) {
			mMediaPlayer.pause();
			mPlayPauseButton.setImageResource(R.drawable.btn_preview_play);

			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}
		} else {
			if (mHandler == null) {
				mHandler = new Handler();
			}

			// Built once per session; release and releaseSaveMediaPlayer recycle and null it, so
			// the next session rebuilds it.
			if (mOverlayBitmap == null) {
				mOverlayBitmap = createBitmapForColor(mWaveformBitmap, Color.red(mInactiveColor), Color.green(mInactiveColor), Color.blue(mInactiveColor));
				mWaverformOverlay.setImageBitmap(mOverlayBitmap);
				mOverlayCanvas = new Canvas(mOverlayBitmap);
				mOverlayPaint = new Paint();
			}

			if (!mShouldContinueWithMediaPlayer) {
				// Fresh start: the first redraw is posted 200 ms ahead and then the player starts.
				// A taken-over player is already playing, so for it the loop is only posted.
				mHandler.postDelayed(mUpdatePlayPositionRunnable, 200);
				mMediaPlayer.start();
			} else {
				mHandler.post(mUpdatePlayPositionRunnable);
			}
			// Cleared so that later presses act as a normal pause and resume.
			mShouldContinueWithMediaPlayer = false;

			mPlayPauseButton.setImageResource(R.drawable.btn_preview_pause);
		}
	}

	/**
	 * Unlike togglePlayPause it never starts playback, and it does nothing when no player is
	 * playing.
	 */
	public void forcePause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mPlayPauseButton.setImageResource(R.drawable.btn_preview_play);

			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}
		}
	}

	/**
	 * Clears only the displayed images; mWaveformBitmap and the overlay fields keep their values.
	 */
	public void resetBitmaps() {
		mWaverformOverlay.setImageBitmap(null);
		mWaveform.setImageBitmap(null);
	}

	/**
	 * Stops and frees the player and resets the UI, flags and overlay, so the next press starts a
	 * new session through initMediaPlayer.
	 */
	public void release() {
		if (mMediaPlayer == null) return;

		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.setOnPreparedListener(null);
		mMediaPlayer.release();
		mMediaPlayer = null;

		mProgressBar.setVisibility(View.GONE);
		mPlayPauseButton.setVisibility(View.VISIBLE);
		mPlayPauseButton.setImageResource(R.drawable.btn_preview_play);

		mIsMediaPlayerReady = false;

		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;

		mOverlayCanvas = null;
		mOverlayPaint = null;
		// The bitmap is recycled only after the handler queue is cleared, so no queued redraw
		// draws into it.
		if (mOverlayBitmap != null) mOverlayBitmap.recycle();
		mWaverformOverlay.setImageBitmap(null);
		mOverlayBitmap = null;

		mShouldContinueWithMediaPlayer = false;
	}

	/**
	 * Same teardown as release, except the player is returned alive with its listeners detached,
	 * ready to be passed to continueMediaPlayer on another view.
	 */
	public MediaPlayer releaseSaveMediaPlayer() {
		if (mMediaPlayer == null) return null;

		mProgressBar.setVisibility(View.GONE);
		mPlayPauseButton.setVisibility(View.VISIBLE);
		mPlayPauseButton.setImageResource(R.drawable.btn_preview_play);

		mIsMediaPlayerReady = false;

		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = null;

		mOverlayCanvas = null;
		mOverlayPaint = null;
		if (mOverlayBitmap != null) mOverlayBitmap.recycle();
		mWaverformOverlay.setImageBitmap(null);
		mOverlayBitmap = null;

		MediaPlayer releasedMediaPlayer = mMediaPlayer;

		releasedMediaPlayer.setOnPreparedListener(null);
		releasedMediaPlayer.setOnCompletionListener(null);
		mMediaPlayer = null;

		mShouldContinueWithMediaPlayer = false;

		return releasedMediaPlayer;
	}

	/**
	 * Example: at 30 s of a 120 s track with a 400 px overlay, playPercent is 0.25, so columns 0
	 * to 99 are redrawn from the overlay onto itself through the active-colour filter.
	 */
	private Runnable mUpdatePlayPositionRunnable = new Runnable() {
		@Override
		public void run() {
			// Ends the loop once the player or the overlay has been released.
			if (mMediaPlayer == null || mOverlayBitmap == null) return;

			float pos = mMediaPlayer.getCurrentPosition();
			float duration = mMediaPlayer.getDuration();
			float playPercent = pos / duration;
			float playPosWidth = mOverlayBitmap.getWidth() * playPercent;

			mOverlayPaint.setColorFilter(mOverlayColorFilter);

			mSrcRect.set(0, 0, (int) playPosWidth, mOverlayBitmap.getHeight());
			mDstRect.set(0, 0, (int) playPosWidth, mOverlayBitmap.getHeight());

			mOverlayCanvas.drawBitmap(mOverlayBitmap, mSrcRect, mDstRect, mOverlayPaint);

			// Reposts itself; apart from the check above, only removeCallbacksAndMessages on
			// pause, forcePause or teardown ends the loop.
			mHandler.postDelayed(mUpdatePlayPositionRunnable, 200);

			// Needed because the bitmap changed in place rather than through setImageBitmap.
			mWaverformOverlay.invalidate();
		}
	};
}
