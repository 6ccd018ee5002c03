/*
 * A rate-us card that asks whether the user enjoys the app, then leads either to a store rating
 * page or to a feedback email, and collapses itself when done. init takes a FeedbackWorker and
 * asks it whether the card should show on the records screen or the settings screen. It then picks
 * the opening question from the worker's first-time flag and from mIsFirstChoiceDone and
 * mFirstChoice. Each change of question goes through startFadeAnimation, which fades a transient
 * copy over the card and copies the new texts into the real views when the fade ends. Every final
 * answer ends in completeSequence, which removes the button listeners, collapses the view and
 * records completion in the worker.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.workers.FeedbackWorker;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class FeedbackView extends FrameLayout {

    private TextView mButtonYes;
    private TextView mButtonYesTransient;
    private TextView mButtonNo;
    private TextView mButtonNoTransient;

    private TextView mText;
    private TextView mTextTransient;

    /**
     * This overlay holds the transient copies of the text and buttons. It is INVISIBLE at rest and
     * VISIBLE only while a fade runs.
     */
    private LinearLayout mTransientLayer;

    /**
     * Set only when init finds the worker ready. It picks between the after-update and
     * after-install analytics events in every click handler.
     */
    private boolean mIsAfterUpdate = false;
    private String mVersionString;

    private FeedbackWorker mFeedbackWorker;
    /**
     * init reads these to resume at the rate or feedback question instead of the opening one. Both
     * start as false.
     */
    boolean mIsFirstChoiceDone = false;
    boolean mFirstChoice = false;

    public FeedbackView(Context context) {
        super(context);
        initLayout();
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public FeedbackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout(){
        View rootView = inflate(getContext(), R.layout.feedback_view, this);

        mButtonYes = (TextView)rootView.findViewById(R.id.feedback_button_yes);
        mButtonYesTransient = (TextView)rootView.findViewById(R.id.feedback_button_yes_transient);

        mButtonNo = (TextView)rootView.findViewById(R.id.feedback_button_no);
        mButtonNoTransient = (TextView)rootView.findViewById(R.id.feedback_button_no_transient);

        mText = (TextView)rootView.findViewById(R.id.feedback_message_text);
        mTextTransient = (TextView)rootView.findViewById(R.id.feedback_message_text_transient);

        mTransientLayer = (LinearLayout)rootView.findViewById(R.id.feedback_transient_layer);

        // Yes buttons and their transient copies get the main colour, and No buttons get the light
        // background tint. Because both layers are tinted the same way, the overlay matches the
        // card during a fade.
        int colorMain          = getResources().getColor(R.color.ldp_dp24_color_main);
        int colorLightBackground    = getResources().getColor(R.color.ldp_main_background_light);

        MiscUtils.setViewBackgroundTint(mButtonNo, colorLightBackground);
        MiscUtils.setViewBackgroundTint(mButtonNoTransient, colorLightBackground);

        MiscUtils.setViewBackgroundTint(mButtonYes, colorMain);
        MiscUtils.setViewBackgroundTint(mButtonYesTransient, colorMain);
    }

    /**
     * Returns whether the worker is ready for this screen. When it is not, the card is hidden, but
     * the texts and listeners below are still set up.
     */
    public boolean init(FeedbackWorker feedbackWorker, boolean onRecordsScreen){

        mFeedbackWorker = feedbackWorker;

        boolean workerIsReadyToShowTheFirstQuestion = false;

        if(onRecordsScreen) {
            workerIsReadyToShowTheFirstQuestion = mFeedbackWorker.isFeedbackViewReadyToShowOnRecords();
        }else{
            workerIsReadyToShowTheFirstQuestion = mFeedbackWorker.isFeedbackViewReadyToShowOnSettings();
        }

        if(!workerIsReadyToShowTheFirstQuestion){
            setVisibility(View.GONE);
        }else{
            mIsAfterUpdate = mFeedbackWorker.isAfterUpdate();
            mVersionString = mFeedbackWorker.getVersionString();

            setVisibility(View.VISIBLE);
        }

        // Until the first sequence is completed, the plain opening question is used. After that,
        // setNewVersionMessage asks again, with wording chosen from the last stored answer.
        if(!mFeedbackWorker.isFirstTimeCompleted()){
            if(!mIsFirstChoiceDone){
                setInitialMessage(getResources().getString(R.string.rate_us_are_you_enjoying));
            } else {
                if(mFirstChoice){
                    setRateMessage();
                } else {
                    setFeedbackMessage();
                }
            }
        } else {
            if(!mIsFirstChoiceDone){
                setNewVersionMessage();
            } else {
                if(mFirstChoice){
                    setRateMessage();
                } else {
                    setFeedbackMessage();
                }
            }
        }

        return workerIsReadyToShowTheFirstQuestion;
    }

    /**
     * Both layers are set directly without a fade, since this is the opening state. The Yes and No
     * listeners move to the rate or feedback question and store the answer in the worker.
     */
    private void setInitialMessage(String text){
        mText.setText(text);
        mTextTransient.setText(text);

        mButtonYes.setText(getResources().getString(R.string.rate_us_yes));
        mButtonYesTransient.setText(getResources().getString(R.string.rate_us_yes));

        mButtonNo.setText(getResources().getString(R.string.rate_us_not_really));
        mButtonNoTransient.setText(getResources().getString(R.string.rate_us_not_really));

        mTransientLayer.setVisibility(View.INVISIBLE);

        mButtonYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setRateMessage();
                mFeedbackWorker.setLastUserAnswer(true);
            }
        });

        mButtonNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFeedbackMessage();
                mFeedbackWorker.setLastUserAnswer(false);
            }
        });
    }

    private void setRateMessage(){
        String rateMessage      = getResources().getString(R.string.rate_us_would_you_mind);
        String buttonOkText     = getResources().getString(R.string.rate_us_ok_sure);
        String buttonNoText     = getResources().getString(R.string.rate_us_no_thanks);

        startFadeAnimation(buttonOkText, buttonNoText, rateMessage);
        // Sets the No listener; the Yes listener below replaces the one that setInitialMessage
        // installed.
        setDefaultButtonNoClickListener(true);

        mButtonYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // completeSequence runs first, so the card starts collapsing and the worker
                // records completion even when the store is never opened.
                completeSequence();

                // When BUILD_VERSION equals 1, the handler stops here, so neither the store nor
                // the rate analytics event is reached.
                if(VersionConfig.BUILD_VERSION == 1) return;

                Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

                // Keep the market out of the app's back stack, so pressing back
                // returns to the app
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // If no app handles the market scheme, the same listing is opened through the web
                // store address instead.
                try {
                    getContext().startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                }

                // This event is sent after the launch attempt, whichever route opened the page.
                if(mIsAfterUpdate) {
                    GoogleAnalyticsUtil.trackRateUsAcceptToRateAfterAppUpdate(getContext(), mVersionString);
                } else {
                    GoogleAnalyticsUtil.trackRateUsAcceptToRateAfterAppInstall(getContext(), mVersionString);
                }

            }
        });
    }

    private void setFeedbackMessage(){
        String feedbackMessage      = getResources().getString(R.string.rate_us_would_you_mind_feedback);
        String buttonOkText         = getResources().getString(R.string.rate_us_ok_i_do);
        String buttonNoText         = getResources().getString(R.string.rate_us_no_thanks);

        startFadeAnimation(buttonOkText, buttonNoText, feedbackMessage);
        setDefaultButtonNoClickListener(false);

        mButtonYes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                completeSequence();

                // The message/rfc822 type asks for apps that handle email, and the recipient comes
                // from the feedback_email string.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.feedback_email) });

                String emailText = getResources().getString(R.string.rate_us_i_dont_really_like);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailText);
                // The same string is used as both the subject and the body.
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailText);

                try {
                    // If no email app is found, the error is logged and a toast tells the user.
                    // The analytics event below is sent either way.
                    getContext().startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    MiscUtils.log("Exception: " + ex.getMessage(), true);
                    ToastFactory.makeText(
                            getContext(),
                            getResources().getString(R.string.no_email_clients),
                            Toast.LENGTH_LONG).show();
                }

                if(mIsAfterUpdate) {
                    GoogleAnalyticsUtil.trackRateUsAcceptToFeedbackAfterAppUpdate(getContext(), mVersionString);
                } else {
                    GoogleAnalyticsUtil.trackRateUsAcceptToFeedbackAfterAppInstall(getContext(), mVersionString);
                }
            }
        });
    }

    //In case of update, show this message
    private void setNewVersionMessage(){

        String messageTry0 = getResources().getString(R.string.rate_us_are_you_still_enjoying);
        String messageTry1 = getResources().getString(R.string.rate_us_are_you_enjoying_now);

        // messageTry0 is used when the last stored answer was yes, and messageTry1 when it was no.
        boolean lastAnswer = mFeedbackWorker.getLastUserAnswer();
        String resultMessage = (lastAnswer ? messageTry0 : messageTry1);
        setInitialMessage(resultMessage);
    }

    /**
     * The new texts go onto the transient layer, which fades from 0 to 1 opacity over 400 ms on
     * top of the card. When the fade ends, the texts are copied into the real views and the layer
     * is hidden again. The caller sets listeners on the real buttons as soon as this call returns,
     * so the buttons change behaviour before the fade finishes.
     */
    private void startFadeAnimation(final String buttonYesText, final String buttonNoText, final String messageText){

        mTextTransient.setText(messageText);
        mButtonYesTransient.setText(buttonYesText);
        mButtonNoTransient.setText(buttonNoText);

        mTransientLayer.setVisibility(View.VISIBLE);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(400);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mText       .setText(messageText);
                mButtonYes  .setText(buttonYesText);
                mButtonNo   .setText(buttonNoText);

                mTransientLayer.setVisibility(View.INVISIBLE);
            }
        });

        mTransientLayer.startAnimation(fadeInAnimation);
    }

    /**
     * isCurrentQuestionSetRateUs picks the decline-to-rate or decline-to-feedback event, and
     * mIsAfterUpdate picks the update or install variant, giving four possible events. The card
     * then completes just as it does on Yes.
     */
    private void setDefaultButtonNoClickListener(final boolean isCurrentQuestionSetRateUs){
        mButtonNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isCurrentQuestionSetRateUs){
                    if(mIsAfterUpdate) {
                        GoogleAnalyticsUtil.trackRateUsDeclineToRateAfterAppUpdate(getContext(), mVersionString);
                    } else {
                        GoogleAnalyticsUtil.trackRateUsDeclineToRateAfterAppInstall(getContext(), mVersionString);
                    }
                } else{
                    if(mIsAfterUpdate) {
                        GoogleAnalyticsUtil.trackRateUsDeclineToFeedbackAfterAppUpdate(getContext(), mVersionString);
                    } else {
                        GoogleAnalyticsUtil.trackRateUsDeclineToFeedbackAfterAppInstall(getContext(), mVersionString);
                    }
                }

                completeSequence();
            }
        });
    }

    private void completeSequence() {
        // Both listeners are cleared first, so a second tap during the collapse cannot run
        // completion again.
        mButtonNo.setOnClickListener(null);
        mButtonYes.setOnClickListener(null);

        // The view shrinks from its current height to 0 through AnimationHelper and is set to GONE
        // only when that animation ends.
        AnimationHelper.expandOrCollapseView(this, this.getHeight(), 0, 2.0f, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }
        });

        // The first completion sets the first-time flag, and later ones mark the new version as
        // done. These are the two branches init uses to pick the opening question.
        if(!mFeedbackWorker.isFirstTimeCompleted()){
            mFeedbackWorker.setFirstTimeIsCompleted();
        }else{
            mFeedbackWorker.setNewVersionCompleted();
        }
    }
}
