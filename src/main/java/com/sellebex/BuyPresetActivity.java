/*
 * Shows a purchase screen for one preset, built from the launching intent's extras, and reports
 * the user's choice back through one shared result intent. onCreate picks the rich or plain layout
 * and fills in its texts, after first setting a cancelled result, so any exit without a choice
 * reports RESULT_CANCELED. The buy, sign-in and ad-watching paths later overwrite that result and
 * finish. A preview clip can be streamed through a MediaPlayer driven by a three-value state
 * field, while a Timer pushes playback progress to the progress bar. onPause and onDestroy stop or
 * release the player and timer so playback does not outlive the screen.
 */
package com.sellebex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calrozo.sellebex24.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BuyPresetActivity extends Activity {
	/**
	 * Result code sent back after the interstitial ad is closed; the result intent then also
	 * carries the preset's name and id.
	 */
	public static final int RESULT_TRY_FOR_FREE = 86646;
	
	/**
	 * One result intent shared by every exit path: extras such as itemPos, haveListened and
	 * presetPaidId pile up on it, and each setResult call hands over this same object.
	 */
	private Intent resultIntent = new Intent();
	
	/**
	 * Holds -1 when the launching intent has no presetPaidId extra; buyPreset passes it back
	 * unchanged.
	 */
	private short presetPaidId;
	private String previewPath = ""; 
	
	/**
	 * IDLE means no data source has been set yet, PREPARING covers the time between prepareAsync
	 * and onPrepared, and PREPARED means the clip can be restarted without loading it again.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private int state = STATE_IDLE;
	
	private String presetId;
	private boolean isRichPreview;
	
	private MediaPlayer mp;
	private ProgressBar progressBar;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before anything else, including the early finish for a missing cached image, so a
		// back press or that finish reports RESULT_CANCELED.
		this.setResult(RESULT_CANCELED, resultIntent);
		Intent intent = getIntent();

		// Only the presence of the richPreview extra chooses the layout; its value is never read.
		if (intent.hasExtra("richPreview")){
			isRichPreview = true;
			setContentView(R.layout.activity_buy_preset_rich);
			presetId = intent.getStringExtra("id");
			if(intent.hasExtra("extraButton1Name")){
				setExtraButtonProperties (R.id.extraButton1, 1);
			}

			if(intent.hasExtra("extraButton2Name")){
				setExtraButtonProperties (R.id.extraButton2, 2);
			}
						
			ImageView imageHolder = (ImageView)findViewById(R.id.presetImagePreview);
			SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
			// The rich layout needs a cached image whose file name is stored under pr_cache_img_
			// plus the preset id; without one the screen closes and returns before any other view
			// is looked up.
			String imageFileName = prefs.getString("pr_cache_img_"+presetId, null);
			if (imageFileName == null) {
				finish();
				return;
			}
			
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			// The screen width in pixels is passed as the target width for decoding the cached
			// image.
			imageHolder.setImageBitmap(
					Tools.decodeSampledBitmapFromImputStream(BuyPresetActivity.this,
							imageFileName, displayMetrics.widthPixels) );
			
		} else {
			isRichPreview = false;
			setContentView(R.layout.activity_buy_preset);
			
			// The plain layout is shown at a fixed 320dp width, converted to pixels for this
			// display, and its height follows the content.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320,
					getResources().getDisplayMetrics());
			getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		}
		
		final String presetName = intent.getStringExtra("name");
		TextView presetNameTW = (TextView)findViewById(R.id.preset_name);
		TextView descriptionTW = (TextView)findViewById(R.id.description);
		// The name extra must be present, because it is upper-cased here without a null check.
		presetNameTW.setText(presetName.toUpperCase(Locale.US));
		
		if(isRichPreview){
			descriptionTW.setText(intent.getStringExtra("description"));
		} else {
			// Plain layout only: text is appended to what the layout views already hold. For
			// example, name "Rock" gives the title ROCK followed by the preset string, and the
			// description gains "Rock" in quotes followed by the same string.
			presetNameTW.append(" "+ getResources().getString(R.string.preset));
			descriptionTW.append(" \""+ presetName + "\" " 
					+getResources().getString(R.string.preset));
		}
		
		progressBar = (ProgressBar)findViewById(R.id.progressBarPreview);
		progressBar.setIndeterminateDrawable(
				this.getResources().getDrawable(R.drawable.progress_bar_indeterminate_drawable));
		
		TextView signInTW = (TextView)this.findViewById(R.id.textViewSignIn);
		// The sign-in link is removed from the view tree when the caller says the user is signed
		// in, or in the rich layout. Otherwise it is underlined, and a tap on it finishes with
		// result code 58286 instead of a purchase.
		if ( (intent.getBooleanExtra("isSignedIn", false) == true) || (isRichPreview) ){
			((ViewGroup)this.findViewById(R.id.previewPresetRootView)).removeView(signInTW);
		} else {
			signInTW.setPaintFlags(signInTW.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			signInTW.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks the caller to start signing in
					setResult(58286, resultIntent);
					finish();
				}
			});
		}

		String cost = intent.getStringExtra("cost");
		
		presetPaidId = intent.getShortExtra("presetPaidId", (short)-1);
		previewPath = intent.getStringExtra("previewPath");
		
		Button buyBtn = (Button)findViewById(R.id.buttonOK);
		// The button keeps its layout label and gets the cost and the coins string appended; for
		// example, cost "50" adds " 50 " and then the coins string.
		buyBtn.append(" "+cost+" "+getResources().getString(R.string.coins));
		
		// The try-for-free button stays only when allowTryForFree is exactly 1; the null check
		// allows layouts that have no such button.
		if (intent.getIntExtra("allowTryForFree", 0) != 1) {
			View tryForFreeButton = (View)findViewById(R.id.buttonTryFree);
			if (tryForFreeButton != null) {
				((ViewGroup)tryForFreeButton.getParent()).removeView(tryForFreeButton);
			}
		}
		
		// itemPos (default 0) is put on the result intent once, here, so every later exit path
		// returns it.
		resultIntent.putExtra("itemPos",intent.getIntExtra("itemPos",0));			
	}
	
	/**
	 * Sets up extra button 1 or 2 from extras named extraButton<N>Name, extraButton<N>Link and
	 * extraButton<N>Color. The name always becomes the label. A link adds a click handler that
	 * opens it and logs the click to Flurry and Google Analytics. A color sets the unpressed
	 * background, with a fixed pressed color.
	 */
	@SuppressLint("NewApi")
	private void setExtraButtonProperties(int buttonId, final int buttonNum) {
        final Intent intent = getIntent();
		Button extraButton = (Button) findViewById(buttonId);
        final String extraButtonNum = Integer.toString(buttonNum);
        final String buttonName = intent.getStringExtra("extraButton"+extraButtonNum+"Name");
        extraButton.setText(buttonName);
        final String extraButtonLink = "extraButton"+extraButtonNum+"Link";
        if(intent.hasExtra(extraButtonLink) ){
        	final BuyPresetActivity activity = this;
        	extraButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// The link is read from the intent at click time, using the key built above.
        			openLink(intent.getStringExtra(extraButtonLink));
        			Intent intent = getIntent();
        			// The event name is SpecialPresetClick followed by the preset name, for
        			// example "SpecialPresetClick Rock", and the button label is sent as its
        			// parameter.
        			String eventName = "SpecialPresetClick "+intent.getStringExtra("name");
	  				 HashMap<String, String> presetParams = new HashMap<String, String>();
	  				 presetParams.put("button", buttonName);
	  				 
	  				 FlurryAgent.logEvent(eventName, presetParams);
	  				 
	  				 Tracker t = GoogleAnalytics.getInstance(activity).getTracker("UA-XXXXXXXX-X");
	     			 t.sendEvent("user_action", eventName,
	     					 buttonName , (long) 0);
        		}
        	});
        }
        
        final String extraButtonColor = "extraButton"+extraButtonNum+"Color";
        if(intent.hasExtra(extraButtonColor) ){
        	StateListDrawable states = new StateListDrawable();
        	
        	// A negated state attribute means "not pressed", so the first entry covers the normal
        	// look and the second the pressed look. parseColor accepts strings like "#FF8800" and
        	// throws on text it cannot parse.
        	states.addState(new int[] {-android.R.attr.state_pressed}, 
        			new ColorDrawable(Color.parseColor(intent.getStringExtra(extraButtonColor) )));
        	states.addState(new int[] {android.R.attr.state_pressed}, 
        			new ColorDrawable(this.getResources().getColor(R.color.button_pressed_orange) ));
        	// setBackground exists only from API 16, so older devices use setBackgroundDrawable;
        	// this branch is why the method carries the NewApi suppression.
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        		extraButton.setBackground(states);
        	} else {
        		extraButton.setBackgroundDrawable(states);
        	}
        }
	}

	/**
	 * Opens the link in whichever app handles ACTION_VIEW. When no app can, a popup asks the user
	 * to install a web browser instead of letting the exception escape.
	 */
	private void openLink(String link) {
		final Intent aboutLinkActivity = new Intent(Intent.ACTION_VIEW);
		aboutLinkActivity.setData(Uri.parse(link));
		try{
			startActivity(aboutLinkActivity);
		} catch (ActivityNotFoundException e) {
			Tools.showPopupMessage(this, R.string.info,
					R.string.please_install_web_browser,
					-1, R.string.ok, -1, false, -1);
		}
		
	}
	
	/**
	 * A restored instance is closed rather than rebuilt, since player state and result extras live
	 * only in fields.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		finish();
	}
	
	/**
	 * Returns RESULT_OK with the paid id, plus the preset id under needToCleanPreviewCache for
	 * rich previews, and then closes.
	 */
	public void buyPreset(View v){
		resultIntent.putExtra("presetPaidId", presetPaidId);
		if (isRichPreview) {
			resultIntent.putExtra("needToCleanPreviewCache", presetId);
		}
		this.setResult(RESULT_OK, resultIntent);
		finish();	
	}
	
	/**
	 * One handler for the play icon, with the branch chosen by player state. If the clip is
	 * playing, it pauses and rewinds; a tap during preparation cancels it by resetting the player.
	 * With no network, it only shows a toast. Otherwise it starts preparing from IDLE or resumes a
	 * PREPARED clip. It does nothing when no preview path was given.
	 */
	public void togglePresetPreview(View v){
		if (previewPath != null && !previewPath.isEmpty()){
			ImageView playIcon = (ImageView)BuyPresetActivity.this.findViewById(R.id.playIcon);
			// The player is created on the first tap and reused afterwards, so its prepared state
			// survives later toggles.
			if (mp == null) {
				mp = new MediaPlayer();
			}
			if (mp.isPlaying()){
				playIcon.setImageResource(R.drawable.icon_play);
				mp.pause();
				// Pausing also rewinds to 0, so the next start plays from the beginning, and the
				// bar is reset to match.
				mp.seekTo(0);
				progressBar.setProgress(0);
				progressBar.invalidate();
				timer.cancel();
				timer.purge();
				
			} else if (state == STATE_PREPARING) {
				// reset drops the pending prepare and returns the player to its idle state, so the
				// state field goes back to IDLE as well.
				mp.reset();
				playIcon.setImageResource(R.drawable.icon_play);
				progressBar.setIndeterminate(false);
				progressBar.invalidate();
				state = STATE_IDLE;
				
			} else if (!Tools.isNetworkConnected(this)) {
				Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG).show();
				
			} else {
				try {
					// The pause icon is shown before preparation finishes, while the progress bar
					// spins as indeterminate in the meantime.
					playIcon.setImageResource(R.drawable.icon_pause);
					
					switch (state) {
					case STATE_IDLE:
						progressBar.setIndeterminate(true);
						progressBar.invalidate();
						
						mp.setDataSource(previewPath);
						// The state becomes PREPARING only after setDataSource succeeds, so an
						// IOException from it leaves the state at IDLE.
						state = STATE_PREPARING;
						mp.prepareAsync();
						
						mp.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								progressBar.setIndeterminate(false);
								state = STATE_PREPARED;
								mp.setLooping(true);
								mp.start();
								sheduleProgressUpdaterTimer();
								
								Tools.setPresetAsListened(getApplicationContext(),
										getIntent().getStringExtra("name"));
								resultIntent.putExtra("haveListened", true);
							}
						});
						break;
					case STATE_PREPARED:
						mp.start();
						sheduleProgressUpdaterTimer();
						
						break;
					default:
						break;
					}					
				} catch (IOException e) {
					Log.e(getPackageName(), "IOException while preparing preset preview");
				}
			}
		}
	}
	
	/**
	 * A new Timer is built for each start of playback, because one that has been cancelled cannot
	 * schedule again.
	 */
	private Timer timer;
	
	/**
	 * Every 500 ms, after a first 500 ms delay, sets the progress as a percentage of the clip; for
	 * example, position 1500 of a 6000 ms clip gives round(0.25 × 100) = 25. The task runs on the
	 * Timer's own thread.
	 */
	private void sheduleProgressUpdaterTimer(){
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int curPos = mp.getCurrentPosition();
				int maxPos = mp.getDuration();
				progressBar.setProgress(
						Math.round( (float)curPos/(float)maxPos * 100f ));
			}
		}, 500, 500);
	}
	
	/**
	 * Leaves with the RESULT_CANCELED set in onCreate, plus any extras gathered so far, such as
	 * haveListened.
	 */
	public void cancel(View v) {
		finish();
	}
	
	/**
	 * When the screen leaves the foreground, a playing clip is paused and rewound with its timer
	 * cancelled, and a pending preparation is reset.
	 */
	public void onPause(){
		super.onPause();
		if (mp != null) {
			if (mp.isPlaying()){
				if (timer != null) {
					timer.cancel();
				}
				mp.pause();
				mp.seekTo(0);
			} else if (state == STATE_PREPARING) {
				mp.reset();
			} 
		}
	}
	
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (mp != null) {
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Loads an interstitial ad behind a progress dialog, or only shows a popup when there is no
	 * network. The dialog is dismissed whether the ad loads or fails. A failure shows a popup and
	 * keeps the screen open, while closing a shown ad returns RESULT_TRY_FOR_FREE with the
	 * preset's name and id.
	 */
	public void watchAdsToTryForFree(View v) {
		if (!Tools.isNetworkConnected(this)) {
			Tools.showPopupMessage(this, R.string.info, R.string.no_internet_to_try_for_free,
					-1, R.string.ok, -1, false, -1);
			return;
		}
		
		final AlertDialog dialog = Tools.showSyncDialog(this,
				getResources().getString(R.string.loading_ads), false);
		
		final InterstitialAd interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdRequest adRequest = new AdRequest.Builder().build();
		
		final Activity activity = this;
		
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				dialog.dismiss();
				interstitial.show();
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				dialog.dismiss();
				Tools.showPopupMessage(activity, R.string.info,
						R.string.no_ads_to_try_for_free, -1, R.string.ok, -1, false, -1);
			}
			
			@Override
			public void onAdOpened() {
				// This timed Flurry event runs from the moment the ad opens until onAdClosed ends
				// it.
				FlurryAgent.logEvent("show_admob_interstitial", true);
			}
			@Override
			public void onAdLeftApplication() {}
			
			@Override
			public void onAdClosed() {
				FlurryAgent.endTimedEvent("show_admob_interstitial");
				resultIntent.putExtra("name", getIntent().getStringExtra("name"));
				resultIntent.putExtra("id", getIntent().getStringExtra("id"));
				setResult(RESULT_TRY_FOR_FREE, resultIntent);
				finish();
			}
			
		});
		interstitial.loadAd(adRequest);
	}
}
