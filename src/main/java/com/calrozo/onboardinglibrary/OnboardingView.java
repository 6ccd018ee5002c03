/*
 * Overlay built entirely in code: the constructor adds a scene container, a row of page dots, a
 * next button and a hidden close button. createImageScene and createYoutubeScene build each scene
 * ahead of time, and addScene stores it in mScenes and adds a matching dot, so scene i and dot i
 * share an index. startOnboarding resets the index and calls showNextScene, which replaces the one
 * scene in the container and recolours the dots. The next button keeps calling it until, past the
 * last scene, the listener is told. The view never removes itself; that is left to the caller.
 */
package com.calrozo.onboardinglibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * An overlay that walks the user through a row of scenes (a picture or a YouTube video, a title
 * and a message), one at a time, with a next button, page dots and an optional close button.
 */
public class OnboardingView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xE6000000;
    private static final int DOT_COLOR = 0x66FFFFFF;

    /**
     * Scenes in the order they were added; a scene is shown by putting it into mSceneContainer.
     */
    private final ArrayList<View> mScenes = new ArrayList<>();
    private final FrameLayout mSceneContainer;
    private final LinearLayout mDots;
    private final TextView mNextButton;
    private final TextView mCloseButton;
    /**
     * Index of the scene on show; -1 means none yet, so the first showNextScene moves to 0.
     */
    private int mCurrentScene = -1;
    private OnOnboardingCompletedListener mListener;

    public OnboardingView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND_COLOR);

        mSceneContainer = new FrameLayout(context);
        LayoutParams sceneParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The margins keep scenes clear of the 48 dp close button at the top and of the 64 dp dots
        // row and next button at the bottom.
        sceneParams.bottomMargin = dp(64);
        sceneParams.topMargin = dp(48);
        addView(mSceneContainer, sceneParams);

        mDots = new LinearLayout(context);
        mDots.setOrientation(LinearLayout.HORIZONTAL);
        // The dots row is 64 dp high, the same as the container's bottom margin, and is centred at
        // the bottom.
        LayoutParams dotsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(64),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        mDots.setGravity(Gravity.CENTER_VERTICAL);
        addView(mDots, dotsParams);

        // The next button sits at the bottom right; each click moves on one scene.
        mNextButton = createButton(context, "\u203A");
        addView(mNextButton, new LayoutParams(dp(64), dp(64), Gravity.BOTTOM | Gravity.END));
        mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextScene();
            }
        });

        mCloseButton = createButton(context, "\u2715");
        // Hidden until allowCloseButton gives it a listener.
        mCloseButton.setVisibility(GONE);
        addView(mCloseButton, new LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
    }

    public void setOnOnboardingCompletedListener(OnOnboardingCompletedListener listener) {
        mListener = listener;
    }

    /**
     * Shows the close button; the click listener decides what closing means.
     */
    public void allowCloseButton(OnClickListener onCloseClickListener) {
        mCloseButton.setOnClickListener(onCloseClickListener);
        mCloseButton.setVisibility(VISIBLE);
    }

    /**
     * Adds a scene with a picture from the app resources.
     */
    public void createImageScene(Activity activity, String title, String message,
                                 int imageResId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(activity);
        image.setImageResource(imageResId);
        image.setScaleType(scaleType);
        addScene(activity, image, title, message);
    }

    /**
     * Adds a scene with a preview picture of a YouTube video; tapping it opens the video in the
     * YouTube app, or says installYoutubeText when there is none.
     */
    public void createYoutubeScene(final Activity activity, String title, String message,
                                   final String videoId, String youtubeApiKey,
                                   final String installYoutubeText, int previewImageResId,
                                   ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(activity);
        image.setImageResource(previewImageResId);
        image.setScaleType(scaleType);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vnd.youtube scheme is aimed at the YouTube app; resolveActivity first checks
                // that some app handles it, since startActivity would otherwise throw
                // ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, installYoutubeText, Toast.LENGTH_LONG).show();
                }
            }
        });
        addScene(activity, image, title, message);
    }

    /**
     * Shows the first scene.
     *
     * @param animate fade the overlay in
     */
    public void startOnboarding(boolean animate) {
        // The reset makes a second call start over at the first scene. With no scenes added, the
        // listener is told at once and nothing is shown.
        mCurrentScene = -1;
        showNextScene();
        if (animate) {
            // Fades the whole overlay in over 300 ms; the first scene is already in place.
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(300);
            startAnimation(fadeIn);
        }
    }

    private void addScene(Context context, View picture, String title, String message) {
        LinearLayout scene = new LinearLayout(context);
        scene.setOrientation(LinearLayout.VERTICAL);
        scene.setGravity(Gravity.CENTER_HORIZONTAL);
        scene.setPadding(dp(24), 0, dp(24), 0);

        // Height 0 with weight 1 gives the picture all the height that the title and message
        // leave.
        scene.addView(picture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(16), 0, dp(8));
        scene.addView(titleView);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setGravity(Gravity.CENTER);
        scene.addView(messageView);

        mScenes.add(scene);

        // One 8 dp dot per scene, with no colour until showNextScene paints it.
        View dot = new View(context);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
        dotParams.setMargins(dp(4), 0, dp(4), 0);
        mDots.addView(dot, dotParams);
    }

    /**
     * Goes to the next scene; after the last one the listener is told.
     */
    private void showNextScene() {
        // Past the last scene the index does not change, so the last scene stays on screen and
        // every further click tells the listener again.
        if (mCurrentScene + 1 >= mScenes.size()) {
            if (mListener != null) {
                mListener.onOnboardingCompleted();
            }
            return;
        }
        mCurrentScene++;
        // A view can have only one parent, so the old scene is detached before the next one is
        // added; this also lets a restart add scene 0 again.
        mSceneContainer.removeAllViews();
        mSceneContainer.addView(mScenes.get(mCurrentScene),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < mDots.getChildCount(); i++) {
            // The current dot gets white and all the others get DOT_COLOR.
            mDots.getChildAt(i).setBackgroundColor(i == mCurrentScene ? Color.WHITE : DOT_COLOR);
        }
        // The last scene gets a different button label, showing that the next click finishes.
        mNextButton.setText(mCurrentScene == mScenes.size() - 1 ? "\u2713" : "\u203A");
    }

    private TextView createButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        return button;
    }

    private int dp(int value) {
        // Converts dp to px with the screen density and drops the fraction: dp(8) at density 2.625
        // is 21.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
