/*
 * Drives the coin-shop screen: three in-app purchase buttons, a rewarded-video "earn coins" flow,
 * a promo-code button and a panel with the user's name and balance. updateCoinsUi is the central
 * refresh. It runs from the constructor and from the billing and server-worker callbacks, picks a
 * busy, error, not-logged-in or ok mode, and hands it to setCoinOperationsEnabled, which rewires
 * the click listeners of the five coin buttons. The video flow runs showEarnCoinsMenu, then
 * tryShowVideoAd, then the reward listener, then showEarnedCoinsDialog, and after a timed pause
 * showEarnedCoinsAccountDialog. Four overlay flags record which overlay is up so that
 * onBackPressed can close it, and each show method locks the main drawer while each hide method
 * unlocks it.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.views.widgets.BuyCoinsMenuItem;
import com.calrozo.sellebex24base.workers.RewardedVideoWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.animations.SimpleAnimationListener;
import com.calrozo.myutillibrary.animations.SpringAnimation;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import drawerarrowdrawable.DrawerArrowDrawable;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

public class BuyCoinsFragment extends AbstractMenuFragment {

	/**
	 * Modes for setCoinOperationsEnabled. Each mode decides which listener all five coin buttons
	 * get, and only COIN_OPERATIONS_OK gives each button its own action.
	 */
	private static final int COIN_OPERATIONS_OK = 0;
	private static final int COIN_OPERATIONS_ERROR = 1;
	private static final int COIN_OPERATIONS_BUSY = 2;
	private static final int COIN_OPERATIONS_NOT_LOGGED_IN = 3;
	private static final int COIN_OPERATIONS_EARNED_COINS_ERROR = 4;

	/**
	 * These are the first four SpringAnimation arguments. Image animations use the larger range
	 * and decay pair (1.0 and 0.3), text animations use the smaller pair (0.4 and 0.15), and both
	 * share the 150 duration and 6 bounce count.
	 */
	private static final float SPRING_ANIMATION_RANGE_IMAGE = 1.0f;
	private static final float SPRING_ANIMATION_DECAY_IMAGE = 0.3f;
	private static final int SPRING_ANIMATION_DURATION = 150;
	private static final int SPRING_ANIMATION_BOUNCE_COUNT = 6;
	private static final float SPRING_ANIMATION_DECAY_TEXT = 0.15f;
	private static final float SPRING_ANIMATION_RANGE_TEXT = 0.4f;

	//Views
	View mLoginViewContainer;

	Toolbar mToolbar;
	LinearLayout mPurchaseProgressBarContainer;
	LinearLayout mPurchaseErrorContainer;
	TextView mPurchaseErrorText;

	BuyCoinsMenuItem mInapp1Button;
	BuyCoinsMenuItem mInapp2Button;
	BuyCoinsMenuItem mInapp3Button;

	TextView mTvUserName;
	TextView mTvUserCoins;

	BuyCoinsMenuItem mEarnCoinsButton;
	View mEarnCoinsView;
	View mEarnCoinsWatchButton;

	View mEarnCoinsNoVideoDialog;
	View mEarnCoinsNoVideoGotItButton;

	View mEarnedCoinsDialog;
	View mEarnedCoinsDialogImage;
	TextView mEarnedCoinsDialogText;

	View mEarnedCoinsAccountDialog;
	View mEarnedCoinsAccountDialogGotItButton;
	TextView mEarnedCoinsAccountDialogName;
	TextView mEarnedCoinsAccountDialogCoins;
	View mEarnedCoinsAccountDialogCoinsContainer;
	ImageView mEarnedCoinsAccountDialogImage;

	View mUserInfoPanel;
	BuyCoinsMenuItem mEnterPromoCodeButton;

	View mBuyCoinsNoVideoImage;
	View mBuyCoinsNoVideoTextUp;
	View mBuyCoinsNoVideoTextDown;

	//states

	boolean mInappsAvailable = true;
	/**
	 * Each flag mirrors the visibility of one overlay view and is set or cleared together with it
	 * by the matching show and hide methods; onBackPressed reads the flags in declaration order.
	 */
	private boolean mIsEarnCoinsDialogVisible = false;
	private boolean mIsEarnCoinsNoVideoDialogVisible = false;
	private boolean mIsEarnedCoinsDialogVisible = false;
	private boolean mIsEarnedCoinsAccountDialogVisible = false;

	public BuyCoinsFragment(Context context){
		super(context);

		// The layout is inflated into this view itself, so later plain findViewById calls on this
		// and calls on fragment search the same tree.
		View fragment = inflate(context, R.layout.fragment_buy_coins, this);

		mLoginViewContainer = fragment.findViewById(R.id.buy_coins_login_view_container);
		// The login prompt container shares the not-logged-in listener, so tapping it opens the
		// same log-in question dialog as the coin buttons do in that mode.
		mLoginViewContainer.setOnClickListener(mNotLoggedInButtonClickListener);

		mToolbar = (Toolbar)findViewById(R.id.buy_coins_toolbar);
		setupTitleBarNavigationClickListener(mToolbar);

		//Setup Credit Progress
		mPurchaseProgressBarContainer = (LinearLayout)fragment.findViewById(R.id.purchase_update_progressbar_container);
		mPurchaseErrorContainer = (LinearLayout)fragment.findViewById(R.id.purchase_error_container);
		// This initial listener is the in-app variant; showAddCoinsTaskError swaps it for the
		// earned-coins variant when that sync is the one that failed.
		mPurchaseErrorContainer.setOnClickListener(mAddCoinsTaskErrorTouchListener);
		mPurchaseErrorText = (TextView)fragment.findViewById(R.id.purchase_error_text);

		//Setup Billing
		if (!getMainActivity().isBillingAvailable()){
			LinearLayout ll = (LinearLayout)fragment.findViewById(R.id.inapps_unavailable_error_container);
			ll.setVisibility(View.VISIBLE);
			// Once cleared, mInappsAvailable is never set back to true in this class, so
			// setCoinOperationsEnabled keeps all five coin buttons hidden from then on.
			mInappsAvailable = false;
		}

		mInapp1Button = (BuyCoinsMenuItem)fragment.findViewById(R.id.inapp_1_button);
		// The tag carries the product id that addCoinsTouchListener passes to purchaseCoins;
		// updateCoinsUi looks prices up with the same id strings.
		mInapp1Button.setTag("sellebex24.buy150coins");
		mInapp1Button.setOnClickListener(addCoinsTouchListener);

		mInapp2Button = (BuyCoinsMenuItem)fragment.findViewById(R.id.inapp_2_button);
		mInapp2Button.setTag("sellebex24.buy500coins");
		mInapp2Button.setOnClickListener(addCoinsTouchListener);

		mInapp3Button = (BuyCoinsMenuItem)fragment.findViewById(R.id.inapp_3_button);
		mInapp3Button.setTag("sellebex24.buy800coins");
		mInapp3Button.setOnClickListener(addCoinsTouchListener);

		mTvUserName = (TextView)fragment.findViewById(R.id.user_info_panel_name);
		mTvUserCoins = (TextView)fragment.findViewById(R.id.user_info_panel_coins);

		// The earn-coins and promo-code buttons get no listener here; their first listener comes
		// from setCoinOperationsEnabled during the updateCoinsUi call at the end of the
		// constructor.
		mEarnCoinsButton = (BuyCoinsMenuItem)fragment.findViewById(R.id.coins_button_earn_coins);

		mEarnCoinsView = fragment.findViewById(R.id.coins_show_video_dialog);
		mEarnCoinsWatchButton = fragment.findViewById(R.id.coins_button_watch_video);

		mEarnCoinsWatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This registers the reward and close listeners and asks the worker to play an ad;
				// the analytics event is recorded whether or not an ad is shown.
				tryShowVideoAd();
				GoogleAnalyticsUtil.trackRewardedVideoPlayVideoClicked(getContext());
			}
		});

		mEarnCoinsNoVideoDialog = fragment.findViewById(R.id.buy_coins_no_video);
		mEarnCoinsNoVideoGotItButton = mEarnCoinsNoVideoDialog.findViewById(R.id.earn_coins_no_video_dialog_got_it_button);
		mEarnCoinsNoVideoGotItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideEarnCoinsNoVideoDialog();
			}
		});

		mEarnedCoinsDialog = fragment.findViewById(R.id.earned_coins_dialog);
		mEarnedCoinsDialogImage = mEarnedCoinsDialog.findViewById(R.id.earned_coins_dialog_image);
		mEarnedCoinsDialogText = (TextView)mEarnedCoinsDialog.findViewById(R.id.earned_coins_dialog_text);

		mEarnedCoinsAccountDialog = fragment.findViewById(R.id.earned_coins_account_dialog);
		mEarnedCoinsAccountDialogGotItButton = mEarnedCoinsAccountDialog.findViewById(R.id.earned_coins_account_dialog_dialog_got_it_button);
		mEarnedCoinsAccountDialogName = (TextView)mEarnedCoinsAccountDialog.findViewById(R.id.earned_coins_dialog_account_name);
		mEarnedCoinsAccountDialogCoins = (TextView)mEarnedCoinsAccountDialog.findViewById(R.id.earned_coins_dialog_account_coins);
		mEarnedCoinsAccountDialogCoinsContainer = findViewById(R.id.earned_coins_dialog_account_coins_container);
		mEarnedCoinsAccountDialogImage = (ImageView)mEarnedCoinsAccountDialog.findViewById(R.id.earned_coins_dialog_account_avatar);

		mEarnedCoinsAccountDialogGotItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideEarnedCoinsAccountDialog();
			}
		});

		mUserInfoPanel = fragment.findViewById(R.id.user_info_panel);
		mUserInfoPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMainActivity().replaceFragment(3, false);
			}
		});

		mEnterPromoCodeButton = (BuyCoinsMenuItem)fragment.findViewById(R.id.button_enter_promo_code);

		TextView tvBuyCoinsTips = (TextView)fragment.findViewById(R.id.fragment_buy_coins_tips_text);
		// The tips text is a format string filled with the login bonus amount from Settings.
		tvBuyCoinsTips.setText(getResources().getString(R.string.buy_coins_tips_text, Settings.LDP_BONUS_COINS_FOR_LOGIN));

		mBuyCoinsNoVideoImage = findViewById(R.id.buy_coins_no_video_icon);
		mBuyCoinsNoVideoTextUp = findViewById(R.id.buy_coins_no_video_text_up);
		mBuyCoinsNoVideoTextDown = findViewById(R.id.buy_coins_no_video_text_down);

		setupDialogArrows(fragment);

		//Update coins state
		updateCoinsUi();
	}

	/**
	 * Counterpart of showEarnCoinsMenu. It runs from the title back arrow, from the back key, from
	 * the ad close event, and right after a failed showAd.
	 */
	private void hideEarnCoinsMenu(){
		mEarnCoinsView.setVisibility(View.GONE);
		mIsEarnCoinsDialogVisible = false;
		getMainActivity().unlockDrawer();
	}

	/**
	 * Besides hiding, this logs the "Get coins" page again, since the user returns to the shop
	 * view.
	 */
	private void hideEarnCoinsNoVideoDialog() {
		mEarnCoinsNoVideoDialog.setVisibility(View.GONE);
		mIsEarnCoinsNoVideoDialogVisible = false;
		GoogleAnalyticsUtil.trackOpenPage(getContext(), "Get coins");
		getMainActivity().unlockDrawer();
	}

	private void hideEarnedCoinsAccountDialog() {
		mEarnedCoinsAccountDialog.setVisibility(View.GONE);
		mIsEarnedCoinsAccountDialogVisible = false;
		GoogleAnalyticsUtil.trackOpenPage(getContext(), "Get coins");
		getMainActivity().unlockDrawer();
	}

	private void hideEarnedCoinsDialog() {
		mEarnedCoinsDialog.setVisibility(View.GONE);
		mIsEarnedCoinsDialogVisible = false;
		getMainActivity().unlockDrawer();
	}

	/**
	 * Sets visibility and listeners for the five coin buttons. For example, COIN_OPERATIONS_BUSY
	 * makes every tap show the wait toast instead of buying. A value not matched by the switch
	 * leaves the previous listeners in place.
	 */
	private void setCoinOperationsEnabled(int coinOperationsType) {
		View[] clickableViews = {mInapp1Button, mInapp2Button, mInapp3Button, mEarnCoinsButton, mEnterPromoCodeButton};

		// While in-app billing is unavailable, all five buttons are hidden, the earn and promo
		// buttons included, and no listeners are changed.
		if (!mInappsAvailable) {
			mInapp1Button.setVisibility(View.GONE);
			mInapp2Button.setVisibility(View.GONE);
			mInapp3Button.setVisibility(View.GONE);
			mEarnCoinsButton.setVisibility(View.GONE);
			mEnterPromoCodeButton.setVisibility(View.GONE);
			return;
		}
		else {
			mInapp1Button.setVisibility(View.VISIBLE);
			mInapp2Button.setVisibility(View.VISIBLE);
			mInapp3Button.setVisibility(View.VISIBLE);
			mEarnCoinsButton.setVisibility(View.VISIBLE);
			mEnterPromoCodeButton.setVisibility(View.VISIBLE);
		}

		switch (coinOperationsType) {
			case COIN_OPERATIONS_OK:
				mInapp1Button.setOnClickListener(addCoinsTouchListener);
				mInapp2Button.setOnClickListener(addCoinsTouchListener);
				mInapp3Button.setOnClickListener(addCoinsTouchListener);
				// A new listener object is created on every OK refresh; it only opens the
				// earn-coins overlay, and the ad itself starts from the watch button.
				mEarnCoinsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showEarnCoinsMenu();
					}
				});
				mEnterPromoCodeButton.setOnClickListener(mEnterPromoCodeClickListener);
				break;

			case COIN_OPERATIONS_ERROR:
				for (View i : clickableViews) {
					i.setOnClickListener(mAddCoinsTaskErrorTouchListener);
				}
				break;

			case COIN_OPERATIONS_BUSY:
				for (View i : clickableViews) {
					i.setOnClickListener(mOnClickBusyListener);
				}
				break;

			case COIN_OPERATIONS_EARNED_COINS_ERROR:
				for (View i : clickableViews) {
					i.setOnClickListener(mAddEarnedCoinsTaskErrorTouchListener);
				}
				break;

			case COIN_OPERATIONS_NOT_LOGGED_IN:
				for (View i : clickableViews) {
					i.setOnClickListener(mNotLoggedInButtonClickListener);
				}
				break;
		}
	}

	/**
	 * Prepares the title bar of the earn-coins overlay: a transparent background and a back button
	 * drawn with DrawerArrowDrawable at parameter 1.0f in white that closes the overlay.
	 */
	private void setupDialogArrows(View fragmentContainer){
		View titleView = fragmentContainer.findViewById(R.id.coins_show_video_dialog_title_view);
		titleView.setBackgroundColor(Color.TRANSPARENT);
		ImageView backButton = (ImageView) titleView.findViewById(R.id.menu_title_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideEarnCoinsMenu();
			}
		});
		DrawerArrowDrawable drawerArrow = new DrawerArrowDrawable(getResources());
		drawerArrow.setParameter(1.0f);
		drawerArrow.setStrokeColor(getResources().getColor(R.color.ldp_white));
		backButton.setImageDrawable(drawerArrow);
		backButton.setBackgroundColor(Color.TRANSPARENT);

		// Only builds with VersionConfig.BUILD_VERSION equal to 1 change the title text weight to
		// 3.
		if (VersionConfig.BUILD_VERSION == 1) {
			((LinearLayout.LayoutParams)fragmentContainer.findViewById(R.id.menu_title_text).getLayoutParams()).weight = 3;
		}
	}

	/**
	 * The flag is set before the view is shown, so a back press is routed to hideEarnCoinsMenu at
	 * once. The drawer stays locked until a hide method unlocks it.
	 */
	private void showEarnCoinsMenu(){
		mIsEarnCoinsDialogVisible = true;

		mEarnCoinsView.setVisibility(View.VISIBLE);
		GoogleAnalyticsUtil.trackRewardedVideoEarnCoinsClicked(getContext());
		startRepeatedButtonAnimation(mEarnCoinsWatchButton);
		getMainActivity().lockDrawer();
	}

	/**
	 * Fills the account dialog with the stored name and springs the avatar, name and balance. The
	 * balance counts up from coinsStart to coinsStart + coinsAmount over 1200 ms.
	 */
	private void showEarnedCoinsAccountDialog(final int coinsAmount, final int coinsStart){
		mEarnedCoinsAccountDialog.setVisibility(View.VISIBLE);
		mIsEarnedCoinsAccountDialogVisible = true;

		//Get user info
		SharedPreferences settings = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", 0);
		String name = LocalUserData.getName();

		mEarnedCoinsAccountDialogName.setText(name);
		SpringAnimation springImageAnimation =
				new SpringAnimation(SPRING_ANIMATION_RANGE_IMAGE,
						SPRING_ANIMATION_DECAY_IMAGE,
						SPRING_ANIMATION_DURATION,
						SPRING_ANIMATION_BOUNCE_COUNT,
						true, false, 0, null);
		springImageAnimation.start(mEarnedCoinsAccountDialogImage);

		//Update user coins
		Animation abstractAnimatedText = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The value is truncated to int each frame. For example, coinsStart 100,
				// coinsAmount 50 and interpolatedTime 0.5 give (int)(100 + 25) = 125, shown as
				// "125" plus the lowercase coins word.
				int currentAnimatedCoins = (int)((float)coinsStart + interpolatedTime * (float)coinsAmount);
				mEarnedCoinsAccountDialogCoins.setText("" + currentAnimatedCoins + " " +  getResources().getString(R.string.coins_amount_lowercase));
			}
		};

		abstractAnimatedText.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The exact sum is written at the end, so the label ends on the total whatever
				// interpolated frames were drawn.
				mEarnedCoinsAccountDialogCoins.setText("" + (coinsStart + coinsAmount) + " " +  getResources().getString(R.string.coins_amount_lowercase));
			}
		});

		abstractAnimatedText.setDuration(1200);
		mEarnedCoinsAccountDialogCoins.startAnimation(abstractAnimatedText);

		SpringAnimation springTextAnimation =
				new SpringAnimation(SPRING_ANIMATION_RANGE_TEXT,
						SPRING_ANIMATION_DECAY_TEXT,
						SPRING_ANIMATION_DURATION,
						SPRING_ANIMATION_BOUNCE_COUNT,
						true, true, 0, null);
		springTextAnimation.start(mEarnedCoinsAccountDialogCoinsContainer);

		SpringAnimation nameAnimation =
				new SpringAnimation(SPRING_ANIMATION_RANGE_TEXT,
						SPRING_ANIMATION_DECAY_TEXT,
						SPRING_ANIMATION_DURATION,
						SPRING_ANIMATION_BOUNCE_COUNT,
						true, true, 0, null);
		nameAnimation.start(mEarnedCoinsAccountDialogName);

		startRepeatedButtonAnimation(mEarnedCoinsAccountDialogGotItButton);
		GoogleAnalyticsUtil.trackOpenPage(getContext(), "Earn Coins Account Updated");
		getMainActivity().lockDrawer();
	}

	/**
	 * First shows the congratulation dialog with the earned amount. When the image spring ends, a
	 * do-nothing 2100 ms Animation on the same image acts as a timer, and its end swaps this
	 * dialog for the account dialog. currentCoins is passed on as the count-up start value.
	 */
	private void showEarnedCoinsDialog(final int coinsAmount, final int currentCoins){

		SpringAnimation s = new SpringAnimation(SPRING_ANIMATION_RANGE_IMAGE, SPRING_ANIMATION_DECAY_IMAGE, SPRING_ANIMATION_DURATION, SPRING_ANIMATION_BOUNCE_COUNT, true, false, 0, new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {

				Animation dumpAnimation = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {

					}
				};
				//delay before switching to the account dialog
				dumpAnimation.setDuration(2100);

				dumpAnimation.setAnimationListener(new SimpleAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						hideEarnedCoinsDialog();
						showEarnedCoinsAccountDialog(coinsAmount, currentCoins);
					}
				});

				mEarnedCoinsDialogImage.startAnimation(dumpAnimation);
			}
		});
		// The spring is started before the dialog is made visible a few lines below. Its end
		// listener builds the delay, so the switch happens about 2100 ms after the spring
		// finishes.
		s.start(mEarnedCoinsDialogImage);

		mIsEarnedCoinsDialogVisible = true;
		GoogleAnalyticsUtil.trackOpenPage(getContext(), "Earn Coins Congratulations");

		mEarnedCoinsDialog.setVisibility(View.VISIBLE);
		mEarnedCoinsDialogText.setText(getContext().getString(R.string.rewarded_video_coins_earned_awesome_coins_earned, coinsAmount));

		SpringAnimation springAnimation =
			new SpringAnimation(SPRING_ANIMATION_RANGE_TEXT,
								SPRING_ANIMATION_DECAY_TEXT,
								SPRING_ANIMATION_DURATION,
								SPRING_ANIMATION_BOUNCE_COUNT,
								true, true, 0, null);

		springAnimation.start(mEarnedCoinsDialogText);

		getMainActivity().lockDrawer();
	}

	/**
	 * Shown when showAd reports false. Springs the icon and both text lines and starts the pulsing
	 * "got it" button, whose click calls hideEarnCoinsNoVideoDialog.
	 */
	private void showNoVideoDialog() {
		mEarnCoinsNoVideoDialog.setVisibility(View.VISIBLE);
		mIsEarnCoinsNoVideoDialogVisible = true;

		GoogleAnalyticsUtil.trackOpenPage(getContext(), "No rewarded video");

		SpringAnimation springImageAnimation =
				new SpringAnimation(SPRING_ANIMATION_RANGE_IMAGE,
						SPRING_ANIMATION_DECAY_IMAGE,
						SPRING_ANIMATION_DURATION,
						SPRING_ANIMATION_BOUNCE_COUNT,
						true, false, 0, null);

		springImageAnimation.start(mBuyCoinsNoVideoImage);

		SpringAnimation animation =
				new SpringAnimation(SPRING_ANIMATION_RANGE_TEXT,
						SPRING_ANIMATION_DECAY_TEXT,
						SPRING_ANIMATION_DURATION,
						SPRING_ANIMATION_BOUNCE_COUNT,
						true, true, 0, null);

		animation.start(mBuyCoinsNoVideoTextUp);

		animation =
				new SpringAnimation(SPRING_ANIMATION_RANGE_TEXT,
						SPRING_ANIMATION_DECAY_TEXT,
						SPRING_ANIMATION_DURATION,
						SPRING_ANIMATION_BOUNCE_COUNT,
						true, true, 0, null);

		animation.start(mBuyCoinsNoVideoTextDown);

		startRepeatedButtonAnimation(mEarnCoinsNoVideoGotItButton);

		getMainActivity().lockDrawer();
	}

	/**
	 * isInapp picks both the message and the retry action: addCoinsOnServerTryAgain when true,
	 * addEarnedCoinsOnServerOrRetry when false. The negative button only dismisses the dialog,
	 * leaving the error UI as it was.
	 */
	private void showServerSyncErrorDialog(final boolean isInapp){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						if (isInapp){
							getMainActivity().addCoinsOnServerTryAgain();
						}
						else{
							getMainActivity().addEarnedCoinsOnServerOrRetry();
						}
						dialog.dismiss();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};

		String errorMessage = getResources().getString(R.string.inapp_error_message_box);
		if (!isInapp){
			errorMessage = getResources().getString(R.string.sync_earned_coins_to_server_error_message_box);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(errorMessage)
				.setPositiveButton(getResources().getString(R.string.sync_to_server_error_message_box_retry), listener)
				.setNegativeButton(getResources().getString(R.string.sync_to_server_error_message_box_later), listener)
				.show();
	}

	/**
	 * Makes a button pulse repeatedly. When the spring ends, an empty 1600 ms Animation runs on
	 * the same view as a pause, and its end calls this method again, so the cycle restarts as long
	 * as that pause animation reaches its end.
	 */
	private void startRepeatedButtonAnimation(final View view){
		SpringAnimation animation =
				new SpringAnimation(SPRING_ANIMATION_RANGE_TEXT,
									SPRING_ANIMATION_DECAY_TEXT,
									150,
									6,
									false, false, 500, new SimpleAnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						SimpleAnimationListener listener = new SimpleAnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								//delay next animation
								startRepeatedButtonAnimation(view);
							}
						};

						Animation simpleAnimation = new Animation() {
						};

						simpleAnimation.setDuration(1600);
						simpleAnimation.setAnimationListener(listener);
						view.startAnimation(simpleAnimation);
					}
				});

		animation.start(view);
	}

	private void tryShowVideoAd() {
		// Both listeners are registered before showAd, so they are in place whenever the worker
		// reports a close or a reward for this ad.
		getMainActivity().getRewardedVideoWorker().registerOnCloseListener(new OnAnyEventListener() {
			@Override
			public void onEvent(Object... args) {
				hideEarnCoinsMenu();
			}
		});

		getMainActivity().getRewardedVideoWorker().registerOnRewardedListener(new OnAnyEventListener() {
			@Override
			public void onEvent(Object... args) {

				SharedPreferences settings = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", 0);
				int currentCoins = LocalUserData.getCoins();
				// args[0] is cast to Integer as the earned amount. The balance is read from
				// LocalUserData at reward time and becomes the start value of the later count-up.
				showEarnedCoinsDialog((Integer)args[0], currentCoins);
			}
		});

		boolean isOk = getMainActivity().getRewardedVideoWorker().showAd(RewardedVideoWorker.SCREEN_TYPE_COINS);

		// When no ad can be shown, the no-video dialog replaces the earn-coins overlay.
		if (!isOk) {
			showNoVideoDialog();
			hideEarnCoinsMenu();
		}
	}

	/**
	 * Closes one overlay per back press, checked in the order earn-coins menu, no-video,
	 * congratulation, account. It returns true when it closed one; otherwise the superclass
	 * decides.
	 */
	@Override
	public boolean onBackPressed(int keyCode) {
		if (mIsEarnCoinsDialogVisible) {
			hideEarnCoinsMenu();
			GoogleAnalyticsUtil.trackOpenPage(getContext(), "Get coins");
			return true;
		}
		if (mIsEarnCoinsNoVideoDialogVisible) {
			hideEarnCoinsNoVideoDialog();
			return true;
		}
		if (mIsEarnedCoinsDialogVisible) {

			// Clears whatever animation is attached to the congratulation image, the spring or the
			// 2100 ms delay, before the dialog is hidden.
			mEarnedCoinsDialogImage.clearAnimation();

			hideEarnedCoinsDialog();
			GoogleAnalyticsUtil.trackOpenPage(getContext(), "Get coins");
			return true;
		}
		if (mIsEarnedCoinsAccountDialogVisible) {
			hideEarnedCoinsAccountDialog();
			return true;
		}

		return super.onBackPressed(keyCode);
	}

	@Override
	public void onBillingWorkerInitializationCompleted() {
		// The progress bar is hidden only if no server task is running; updateCoinsUi then sets
		// the button mode, which stays busy while a task runs.
		if (!getMainActivity().isServerWorkerTaskInProgress()) {
			mPurchaseProgressBarContainer.setVisibility(View.GONE);
		}

		updateCoinsUi();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		//Checking if we had exception when adding earned coins
		if (getMainActivity().hadLastAddEarnedCoinsOperationFailed()){
			getMainActivity().addEarnedCoinsOnServerOrRetry();
		}
	}

	@Override
	public boolean onServerWorkerError(ServerWorkerTaskResult result) {
		// Only task types 2 and 5 are handled here, with a retry dialog whose variant is in-app
		// for type 2 and earned coins for type 5. For these it returns true; any other type
		// returns whatever the superclass returns.
		if (result.getTaskType() == 2
			|| result.getTaskType() == 5){

			boolean isInapp = result.getTaskType() == 2;
			showServerSyncErrorDialog(isInapp);
			return true;
		}
		else{
			return super.onServerWorkerError(result);
		}
	}

	@Override
	public void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {
		super.onServerWorkerTaskCompleted(result);

		if (result.getTaskType() == 5){
			result.getTaskResult();
		}

		// Every completed task triggers a full refresh, so balance, prices and button mode reflect
		// the new server state.
		updateCoinsUi();
	}

	@Override
	public void onServerWorkerTaskStarted() {
		super.onServerWorkerTaskStarted();

		// Because a task is now in progress, this refresh takes the progress-bar branch and puts
		// the buttons into busy mode.
		updateCoinsUi();
	}

	public void hideServerWorkerProcessUi() {
		mPurchaseProgressBarContainer.setVisibility(View.GONE);
		mPurchaseErrorContainer.setVisibility(View.GONE);
	}

	/**
	 * During a soft logout with a user login task running, the progress bar stays hidden, but the
	 * buttons still go to busy mode and the error container is still hidden.
	 */
	public void showServerWorkerProgressBar(){
		if (getMainActivity().isSoftLogout() && getMainActivity().isUserLoginTaskInProcess()){
			mPurchaseProgressBarContainer.setVisibility(View.GONE);
		}
		else{
			mPurchaseProgressBarContainer.setVisibility(View.VISIBLE);
		}

		mPurchaseErrorContainer.setVisibility(View.GONE);
		setCoinOperationsEnabled(COIN_OPERATIONS_BUSY);
	}

	/**
	 * Shows the error strip and points both it and all five buttons at the same retry dialog
	 * variant: earned-coins when isEarnedCoins is true, in-app otherwise.
	 */
	public void showAddCoinsTaskError(boolean isEarnedCoins){
		mPurchaseProgressBarContainer.setVisibility(View.GONE);
		mPurchaseErrorContainer.setVisibility(View.VISIBLE);

		if (isEarnedCoins) {
			mPurchaseErrorContainer.setOnClickListener(mAddEarnedCoinsTaskErrorTouchListener);
			mPurchaseErrorText.setText(R.string.sync_earned_coins_to_server_error);
			setCoinOperationsEnabled(COIN_OPERATIONS_EARNED_COINS_ERROR);
		}
		else {
			mPurchaseErrorContainer.setOnClickListener(mAddCoinsTaskErrorTouchListener);
			mPurchaseErrorText.setText(R.string.inapp_error);
			setCoinOperationsEnabled(COIN_OPERATIONS_ERROR);
		}
	}

	/**
	 * Asks the user to log in. Yes calls replaceFragment(3, false) and No only closes the dialog.
	 */
	View.OnClickListener mNotLoggedInButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							getMainActivity().replaceFragment(3, false);
							dialog.dismiss();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(getResources().getString(R.string.coins_not_logged_in))
					.setPositiveButton(getResources().getString(R.string.yes_loging_dialog), listener)
					.setNegativeButton(getResources().getString(R.string.no_login_dialog), listener)
					.show();
		}
	};

	View.OnClickListener mEnterPromoCodeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			getMainActivity().showSelleBexDialog(1);
		}
	};

	/**
	 * Used in busy mode so taps during a network operation show a long toast instead of starting a
	 * second operation.
	 */
	private View.OnClickListener mOnClickBusyListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ToastFactory.makeText(getContext(),
					getContext().getString(R.string.networking_operation_wait),
					Toast.LENGTH_LONG).show();
		}
	};

	View.OnClickListener mAddCoinsTaskErrorTouchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showServerSyncErrorDialog(true);
		}
	};

	View.OnClickListener mAddEarnedCoinsTaskErrorTouchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showServerSyncErrorDialog(false);
		}
	};

	/**
	 * The view's tag must be the product id String set in the constructor; only the three in-app
	 * buttons carry such a tag.
	 */
	View.OnClickListener addCoinsTouchListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			getMainActivity().purchaseCoins((String)view.getTag());
		}
	};

	/**
	 * Reads name and balance from LocalUserData into the info panel; the coin count is passed to
	 * R.string.text_coins as a string.
	 */
	public void updateUserInfo(){
		SharedPreferences settings = getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", 0);
		int coins = LocalUserData.getCoins();
		String photo = LocalUserData.getAvatarUrl();
		String name = LocalUserData.getName();

		mTvUserName.setText(name);
		mTvUserCoins.setText(getMainActivity().getResources().getString(R.string.text_coins, "" + coins));
	}

	/**
	 * Decision order: a running server task or unfinished billing setup gives busy mode. Otherwise
	 * a failed in-app add wins, then a failed earned-coins add, then soft logout, and only then ok
	 * mode. For example, with billing ready, no task running, a failed earned-coins add and a soft
	 * logout, the earned-coins error is shown and the not-logged-in mode is not applied.
	 */
	private void updateCoinsUi() {

		if (!getMainActivity().isSoftLogout()) {
			mLoginViewContainer.setVisibility(View.GONE);
			mUserInfoPanel.setVisibility(View.VISIBLE);

			updateUserInfo();
		}
		else{
			mUserInfoPanel.setVisibility(View.GONE);
		}

		// This repeats the constructor's billing check so a later loss of billing also shows the
		// unavailable message and hides the buttons.
		if (!getMainActivity().isBillingAvailable()){
			LinearLayout ll = (LinearLayout)findViewById(R.id.inapps_unavailable_error_container);
			ll.setVisibility(View.VISIBLE);

			mInappsAvailable = false;
		}

		// Each button's price comes from getCoinsItemPrice with the same product id as its tag, so
		// a tag and its price lookup must be changed together.
		String inapp = "sellebex24.buy150coins";
		mInapp1Button.setType(0, false, false);
		mInapp1Button.setInappText(getMainActivity().getString(R.string.text_inapp_200_coins), getMainActivity().getCoinsItemPrice(inapp));

		inapp = "sellebex24.buy500coins";
		mInapp2Button.setType(0, true, true);
		mInapp2Button.setInappText(getMainActivity().getString(R.string.text_inapp_450_coins), getMainActivity().getCoinsItemPrice(inapp));

		inapp = "sellebex24.buy800coins";
		mInapp3Button.setType(0, false, false);
		mInapp3Button.setInappText(getMainActivity().getString(R.string.text_inapp_1000_coins), getMainActivity().getCoinsItemPrice(inapp));

		mEnterPromoCodeButton.setType(2, false, false);

		mEarnCoinsButton.setType(1, true, false);

		if (!getMainActivity().isServerWorkerTaskInProgress() &&
				getMainActivity().isBillingWorkerInitializationCompleted()){
			if (getMainActivity().hadLastAddCoinsOperationFailed()){
				showAddCoinsTaskError(false);
			}
			else if (getMainActivity().hadLastAddEarnedCoinsOperationFailed()){
				showAddCoinsTaskError(true);
			}
			else if (getMainActivity().isSoftLogout()){
				setCoinOperationsEnabled(COIN_OPERATIONS_NOT_LOGGED_IN);
			}
			else{
				hideServerWorkerProcessUi();
				setCoinOperationsEnabled(COIN_OPERATIONS_OK);
			}
		}
		else{
			showServerWorkerProgressBar();
		}
	}
}
