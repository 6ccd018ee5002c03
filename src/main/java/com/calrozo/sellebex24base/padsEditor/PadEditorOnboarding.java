/*
 * Shows a first-run tutorial for the pad editor inside a container found in the given root view,
 * unless a stored flag says it was already completed and force is false. The completed flag lives
 * in the app's private SharedPreferences under one boolean key, so it persists across launches.
 * Finishing the slides or pressing the close button both go through completeOnboarding, which
 * stores the flag and empties the views. isOnboardingShown and forceCompleteOnboarding rely on the
 * view built by the constructor.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.onboardinglibrary.OnOnboardingCompletedListener;
import com.calrozo.onboardinglibrary.OnboardingView;

public class PadEditorOnboarding {

    /**
     * SharedPreferences key whose true value marks the tutorial as finished; the same preferences
     * file name is used by both the reader and the writer below.
     */
    private static final String PAD_EDITOR_ONBOARDING_KEY = "is_pad_editor_onboarding_completed";

    private FrameLayout mOnboardingContainer;
    private OnboardingView mOnboardingView;
    private static final String PAD_EDITOR_ONBOARDING_VIDEO_ID = "hxZ_GPQodJE";

    /**
     * Returns false until setOnboardingCompleted has run once, because false is the default for a
     * missing key.
     */
    public boolean isOnboardingCompleted(Activity activity){
        android.content.SharedPreferences prefs = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(PAD_EDITOR_ONBOARDING_KEY, false);
    }

    /**
     * apply() stores the flag in memory at once and writes it to disk in the background, so an
     * immediate isOnboardingCompleted call already sees true.
     */
    public void setOnboardingCompleted(Activity activity){
        android.content.SharedPreferences prefs = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PAD_EDITOR_ONBOARDING_KEY, true);
        editor.apply();
    }

    /**
     * The activity supplies preferences, strings and the completion callbacks; force shows the
     * tutorial even when the stored flag is already true.
     */
    PadEditorOnboarding(View rootView, Activity activity, boolean force){

        mOnboardingContainer = (FrameLayout)rootView.findViewById(R.id.projects_onboarding_container);
        // Clears any tutorial view left from an earlier construction on the same root, so slides
        // are never stacked twice.
        mOnboardingContainer.removeAllViews();

        // The view is created in both branches so that the close-button setup and
        // isOnboardingShown below never see a null field.
        mOnboardingView = new OnboardingView(rootView.getContext());

        // Skipped only when the flag is set and not forced; both the view and its container are
        // hidden so the container takes no layout space.
        if (isOnboardingCompleted(activity) && !force) {
            mOnboardingView.setVisibility(View.GONE);
            mOnboardingContainer.setVisibility(View.GONE);
        } else {

            // The video scene is created first, followed by three image scenes with titles and
            // messages numbered 1 to 3.
            mOnboardingView.createYoutubeScene(activity,
                    activity.getString(R.string.pad_editor_onboarding_title_4),
                    activity.getString(R.string.pad_editor_onboarding_message_4),
                    PAD_EDITOR_ONBOARDING_VIDEO_ID,
                    Settings.LDP_YOUTUBE_API_KEY,
                    activity.getString(R.string.install_youtube),
                    R.drawable.pad_editor_onboarding_youtube_video,
                    ImageView.ScaleType.FIT_CENTER);

            mOnboardingView.createImageScene(activity,
                    activity.getString(R.string.pad_editor_onboarding_title_1),
                    activity.getString(R.string.pad_editor_onboarding_message_1),
                    R.drawable.editor_on_board_image_1,
                    ImageView.ScaleType.FIT_CENTER);

            mOnboardingView.createImageScene(activity,
                    activity.getString(R.string.pad_editor_onboarding_title_2),
                    activity.getString(R.string.pad_editor_onboarding_message_2),
                    R.drawable.editor_on_board_image_2,
                    ImageView.ScaleType.FIT_CENTER);

            mOnboardingView.createImageScene(activity,
                    activity.getString(R.string.pad_editor_onboarding_title_3),
                    activity.getString(R.string.pad_editor_onboarding_message_3),
                    R.drawable.editor_on_board_image_3,
                    ImageView.ScaleType.FIT_CENTER);

            // Reaching the end of the slides marks the tutorial done just as the close button
            // does.
            mOnboardingView.setOnOnboardingCompletedListener(new OnOnboardingCompletedListener() {
                @Override
                public void onOnboardingCompleted() {
                    completeOnboarding(activity);
                }
            });

            mOnboardingView.startOnboarding(false);
            mOnboardingView.setClickable(true);

            mOnboardingView.setVisibility(View.VISIBLE);
            mOnboardingContainer.setVisibility(View.VISIBLE);

            // The view is attached only in the shown branch; in the skipped branch it stays
            // detached and hidden.
            mOnboardingContainer.addView(mOnboardingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        }

        // Registered in both branches, though in the skipped branch the view is never attached, so
        // the button cannot be reached there.
        mOnboardingView.allowCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeOnboarding(activity);
            }
        });

    }

    /**
     * Stores the flag first, then hides the view, stops it taking clicks and detaches all
     * children, so isOnboardingShown returns false afterwards.
     */
    private void completeOnboarding(Activity activity){
        setOnboardingCompleted(activity);
        mOnboardingView.setVisibility(View.GONE);
        mOnboardingView.setClickable(false);
        mOnboardingView.removeAllViews();
        mOnboardingContainer.removeAllViews();
    }

    /**
     * True only while the tutorial is displayed; false when it was skipped at construction or has
     * been completed.
     */
    public boolean isOnboardingShown(){
        return mOnboardingView.getVisibility() == View.VISIBLE;
    }

    /**
     * Lets outside code finish the tutorial, storing the flag as if the user had closed it.
     */
    public void forceCompleteOnboarding(Activity activity){
        completeOnboarding(activity);
    }

}
