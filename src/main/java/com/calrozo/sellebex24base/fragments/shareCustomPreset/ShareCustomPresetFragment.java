/*
 * Shows the progress and result of sharing a custom preset, driven by a ShareCustomPresetWorker
 * that belongs to the main activity. The constructor wires the views and buttons, starts loading
 * an interstitial ad, starts the worker only when it is in state 0, and then calls onResume. While
 * resumed, the fragment redraws through handleStateChange on every worker state change and polls
 * the worker's progress every 50 ms on a Handler. onPause, onDestroy and recycle detach the
 * listener and stop the polling. The interstitial is shown once, tracked by a flag kept on the
 * worker, and success shows the deep link with copy and share actions.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24base.workers.ShareCustomPresetWorker;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.File;
import java.util.Random;

public class ShareCustomPresetFragment extends AbstractMenuFragment {
    private Toolbar mToolbar;
    private ProgressBar mInfiniteProgressBar;
    private View mPercentProgressBarContainer;
    private ProgressBar mPercentProgressBarForeground;
    private ProgressBar mPercentProgressBarBackground;
    private TextView mProgressBarPercent;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private Button mCancelButton;
    private Button mTryAgainButton;
    private Button mShareButton;
    private ImageView mShareEmoji;

    private InterstitialAd mInterstitialAd;

    /**
     * Created on the constructing thread's looper; it runs the progress loop, and onPause and
     * recycle remove every callback on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Lets showShareScreen set up the success view and open its chooser only once per instance,
     * even though state 3 is redrawn on each state change and on each resume.
     */
    private boolean mIsOnSuccessView = false;
    /**
     * Taken from the activity, so its state outlives this view; the fragment only reads it and
     * steers it.
     */
    private ShareCustomPresetWorker mShareWorker = null;

    /**
     * Registered with the worker only while resumed; each change redraws from the worker's current
     * state rather than from event data.
     */
    private ShareCustomPresetWorker.ShareCustomPresetEventListener mShareEventListener = new ShareCustomPresetWorker.ShareCustomPresetEventListener() {
        @Override
        public void onStateChanged() {
            handleStateChange();
        }
    };

    /**
     * Each run copies the worker's percentage into the bar and the label, then reschedules itself
     * 50 ms later. In other states it only reschedules and leaves the state view as drawn.
     * Example: progress 42 sets the bar to 42 and the label to "42%".
     */
    private Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // worker states 2 (uploading) and 1 (preparing) report progress
            if (mShareWorker.getState() == 2 ||
                    mShareWorker.getState() == 1) {
                int progress = mShareWorker.getCurrentProgress();
                mPercentProgressBarForeground.setProgress(progress);
                mProgressBarPercent.setText(progress + "%");
            }
            // Reposted on every run, so the loop stops only when removeCallbacksAndMessages(null)
            // clears the handler.
            mHandler.postDelayed(mUpdateProgressRunnable, 50);
        }
    };

    /**
     * isRetry is passed to startShareProcess only, and only when the worker is idle.
     */
    public ShareCustomPresetFragment(Context context, boolean isRetry) {
        super(context);

        final View view = inflate(context, R.layout.fragment_share_custom_preset, this);

        mToolbar = (Toolbar) findViewById(R.id.share_custom_preset_toolbar);
        mToolbar.setNavigationOnClickListener(getDefaultOnClickBackListener());
        mInfiniteProgressBar = (ProgressBar) view.findViewById(R.id.share_custom_preset_infinite_progress_bar);
        mPercentProgressBarContainer = view.findViewById(R.id.share_custom_preset_percent_progress_bar);
        mPercentProgressBarForeground = (ProgressBar) view.findViewById(R.id.share_custom_preset_percent_progress_bar_foreground);
        mPercentProgressBarBackground = (ProgressBar) view.findViewById(R.id.share_custom_preset_percent_progress_bar_background);
        mProgressBarPercent = (TextView) view.findViewById(R.id.share_custom_preset_progress_bar_percent);
        mTitleText = (TextView) view.findViewById(R.id.share_custom_preset_title);
        mDescriptionText = (TextView) view.findViewById(R.id.share_custom_preset_description);

        mCancelButton = (Button) findViewById(R.id.share_custom_preset_button_cancel);
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel resets the worker first, then leaves through the default back listener.
                mShareWorker.reset();
                getDefaultOnClickBackListener().onClick(view);
            }
        });

        mTryAgainButton = (Button) findViewById(R.id.share_custom_preset_button_try_again);
        mTryAgainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Try again restores Cancel before asking the worker to retry; the worker's next
                // state change redraws everything else.
                mTryAgainButton.setVisibility(GONE);
                mCancelButton.setVisibility(VISIBLE);
                mShareWorker.tryAgain();
            }
        });
        // Stays hidden until onErrorRaised shows it.
        mTryAgainButton.setVisibility(GONE);

        mShareButton = (Button) findViewById(R.id.share_custom_preset_button_share);
        mShareEmoji = (ImageView) findViewById(R.id.share_custom_preset_emoji);

        // The load request is skipped when Settings.NO_ADS is set, so isLoaded stays false and
        // showInterstitial never shows the ad.
        mInterstitialAd = new InterstitialAd(getContext());
        mInterstitialAd.setAdUnitId(Settings.LDP_SHARE_CUSTOM_PRESET_ADMOB_INTERSTITIAL_AD_UNIT_ID);
        AdRequest.Builder interstitialAdRequestBuilder = new AdRequest.Builder();
        AdmobUtils.configureTestDevices(interstitialAdRequestBuilder);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                // A failed load is only logged and not retried; no ad will show on this screen.
                super.onAdFailedToLoad(i);
                MiscUtils.log("Interstitial ad failed to load on share screen: " + i, true);
            }

            @Override
            public void onAdLoaded() {
                // An ad that loads late is shown at once only while the worker is in state 2;
                // otherwise it waits for the next showInterstitial call from a state change.
                if (mShareWorker.getState() == 2) {
                    showInterstitial();
                }
            }
        });

        if (!Settings.NO_ADS) {
            mInterstitialAd.loadAd(interstitialAdRequestBuilder.build());
        }

        // A worker that is not idle keeps its current share, so reopening this screen shows that
        // share instead of starting a new one.
        mShareWorker = getMainActivity().getShareCustomPresetWorker();
        if (mShareWorker.getState() == 0) {
            MiscUtils.log("[SHARE CUSTOM PRESET LINK] Share custom preset started", false);
            mShareWorker.startShareProcess(getMainActivity().getCurrentlyLoggedInUserId(), isRetry);
        }

        // The toolbar uses the last segment of the preset directory path; for example,
        // /a/presets/MyKit gives MyKit.
        File presetDirectoryFile = new File(mShareWorker.getPresetDirectory());
        mToolbar.setTitle(getResources().getString(R.string.menu_title_preset_share, presetDirectoryFile.getName()));
        // Calling onResume here attaches the listener, draws the first state and starts the
        // progress loop as soon as the views exist.
        onResume();
    }

    /**
     * Maps the worker state to a layout: states 0 and 1 share the preparing view, 2 gets the
     * uploading view, 3 the success view and -1 the error view; any other value changes nothing.
     */
    private void handleStateChange() {
        switch (mShareWorker.getState()) {
            case 0:
            case 1: {
                initUiForPreparingState();
                break;
            }
            case 2: {
                initUiForUploadingState();
                break;
            }
            case 3: {
                initUiForSuccessState();
                break;
            }
            case -1: {
                onErrorRaised();
                break;
            }
        }
    }

    /**
     * Shows the percentage bar from 0% and hides the spinner, the share button and the emoji.
     */
    private void initUiForPreparingState() {
        mShareButton.setVisibility(GONE);
        mShareEmoji.setVisibility(GONE);

        mPercentProgressBarForeground.setVisibility(VISIBLE);
        mPercentProgressBarBackground.setVisibility(VISIBLE);
        mInfiniteProgressBar.setVisibility(GONE);
        mPercentProgressBarForeground.setProgress(0);
        mProgressBarPercent.setVisibility(VISIBLE);
        mProgressBarPercent.setText("0%");

        mTitleText.setText(getResources().getString(R.string.share_custom_preset_preparing_title).toUpperCase());
        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_preparing_description));
    }

    /**
     * Resets the bar and the label to 0% for the new phase; the bars are left visible by the
     * preparing view. The interstitial call does nothing unless the ad is loaded and not yet
     * shown.
     */
    private void initUiForUploadingState() {
        mPercentProgressBarForeground.setProgress(0);
        mProgressBarPercent.setVisibility(View.VISIBLE);
        mProgressBarPercent.setText("0%");

        mTitleText.setText(getResources().getString(R.string.share_custom_preset_uploading_title).toUpperCase());
        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_uploading_description));

        showInterstitial();
    }

    /**
     * showInterstitial also runs inside showShareScreen; the worker flag keeps the ad to one
     * showing.
     */
    private void initUiForSuccessState() {
        showInterstitial();
        showShareScreen();
    }

    /**
     * Keeps only the bar background, puts the error text in the percent label, clears the title
     * and swaps Cancel for Try again.
     */
    private void onErrorRaised() {
        mPercentProgressBarForeground.setVisibility(View.GONE);
        mPercentProgressBarBackground.setVisibility(VISIBLE);
        mInfiniteProgressBar.setVisibility(GONE);

        mProgressBarPercent.setVisibility(VISIBLE);
        mProgressBarPercent.setText(getResources().getString(R.string.share_custom_preset_oops));
        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_description_error));
        mTitleText.setText("");
        mTryAgainButton.setVisibility(VISIBLE);
        mCancelButton.setVisibility(GONE);
    }

    /**
     * The shown flag is set on the worker before showing, so later calls from any state return
     * early.
     */
    private void showInterstitial() {
        if (mShareWorker.wasInterstitialShown()) return;
        if (mInterstitialAd.isLoaded()) {
            mShareWorker.setInterstitialWasShown();
            if (!Settings.NO_ADS) {
                mInterstitialAd.show();
            }
        }
    }

    @Override
    public Object onEventTriggered(int event, Object... arguments) {
        switch (event) {
            case 20: {
                recycle();
                return null;
            }
        }
        return super.onEventTriggered(event, arguments);
    }

    @Override
    public void onPause() {
        // Detaching the listener and clearing the handler stop both state redraws and the progress
        // loop while paused.
        super.onPause();
        mShareWorker.setEventListener(null);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        // Reattaches the listener, redraws so changes missed while paused appear, and restarts the
        // progress loop.
        super.onResume();
        mShareWorker.setEventListener(mShareEventListener);
        handleStateChange();
        mUpdateProgressRunnable.run();
    }

    @Override
    public void onDestroy() {
        recycle();
    }

    /**
     * Shared cleanup for destroy and event 20, the same detach and clear that onPause does.
     */
    public void recycle() {
        mShareWorker.setEventListener(null);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hides all progress views, shows the deep link as a title that copies itself when tapped,
     * picks a random emoji, swaps Cancel for Share and opens the share chooser.
     */
    private void showShareScreen() {
        if (mIsOnSuccessView) return;
        mIsOnSuccessView = true;

        showInterstitial();

        mProgressBarPercent.setVisibility(GONE);
        mPercentProgressBarBackground.setVisibility(GONE);
        mPercentProgressBarForeground.setVisibility(GONE);
        mInfiniteProgressBar.setVisibility(GONE);

        mTitleText.setText(mShareWorker.getPresetDeepLink());
        // getDimensionPixelSize returns pixels, which matches the COMPLEX_UNIT_PX unit.
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ldp_font_head_line));
        mTitleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Custom preset share link", mShareWorker.getPresetDeepLink());
                clipboard.setPrimaryClip(clip);

                ToastFactory toast = ToastFactory.makeText(getContext(), getResources().getString(R.string.text_copied_to_clipboard), Toast.LENGTH_LONG);
                toast.show();
            }
        });
        mDescriptionText.setText(getResources().getString(R.string.share_custom_preset_share_menu_text));

        mShareEmoji.setVisibility(View.VISIBLE);
        final int[] emojis = new int[] {
                R.drawable.emoji_collision,
                R.drawable.emoji_fire,
                R.drawable.emoji_pepper,
                R.drawable.emoji_smiley_face_glasses,
        };
        Random rand = new Random();
        // nextInt(emojis.length) yields 0 to 3 for the four drawables, so the index is always in
        // range.
        mShareEmoji.setImageResource(emojis[rand.nextInt(emojis.length)]);

        mCancelButton.setVisibility(GONE);
        mShareButton.setVisibility(View.VISIBLE);
        mShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareLink(getMainActivity(), mShareWorker.getPresetDeepLink(), mShareWorker.getPresetName());
            }
        });

        // The chooser opens on its own the first time; after that, the Share button reopens it.
        shareLink(getMainActivity(), mShareWorker.getPresetDeepLink(), mShareWorker.getPresetName());
    }

    /**
     * Builds a plain-text ACTION_SEND intent with the link as its text and a subject formatted
     * with the preset name. It is wrapped in a titled chooser so the user picks the target app
     * each time.
     */
    public static void shareLink(MainActivity activity, String link, String presetName) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.share_custom_preset_share_intent_text, presetName));

        activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share_custom_preset_share)));
    }
}
