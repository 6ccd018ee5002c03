/*
 * Puts full-screen tutorial overlays over a caller-supplied FrameLayout and takes them down again.
 * Each show method inflates a layout, adds it to the parent with MATCH_PARENT in both directions,
 * and records both the parent and the inflated view. tryCloseTutorial later removes that recorded
 * view and clears both references, and isTutorialVisible reports whether both are still set. The
 * generic overlays run the optional show handler first and then start a looping hand animation.
 * The search overlay instead tints its genre circles and wires six genre buttons to a listener.
 */
package com.calrozo.sellebex24base.tutorial;

import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class TutorialDisplay {
    /**
     * Fraction of the hand's dimension used as the travel distance, so a 100 px hand moves 0.2 ×
     * 100 = 20 px along each active axis.
     */
    private static final float TUTORIAL_HAND_TRANSLATION_K = 0.2f;
    /**
     * Length of one leg of the hand motion; the animation reverses and repeats, so one full
     * back-and-forth takes 700 ms.
     */
    private static final int TUTORIAL_HAND_ANIMATION_CYCLE_DURATION_MS = 350;

    /**
     * The parent and view below are set together by every show method and cleared together on
     * close; both being non-null is what counts as a visible tutorial.
     */
    private FrameLayout mActiveParent = null;
    private View mTutorialView = null;

    /**
     * Optional callbacks set through setEventActions; the show handler runs only for the generic
     * tutorials, while the close handler runs for any tutorial that tryCloseTutorial actually
     * removes.
     */
    private Runnable mOnShowTutorialHandler = null;
    private Runnable mOnCloseTutorialHandler = null;

    /**
     * True from the end of showSearchTutorial until the next successful close; the generic show
     * methods leave it unchanged.
     */
    private boolean mIsSearchTutorialShown = false;

    /**
     * Returns true only when an overlay was recorded and has now been removed, so callers can tell
     * whether the event was consumed; with nothing shown it does nothing and returns false.
     */
    public boolean tryCloseTutorial() {
        Log.e("TUT", "tryCloseTutorial called");
        if (mActiveParent != null && mTutorialView != null) {
            Log.e("TUT", "removing view!");
            mActiveParent.removeView(mTutorialView);
            mActiveParent = null;
            mTutorialView = null;

            // The close handler runs after the references are cleared, so isTutorialVisible
            // already returns false inside it.
            if (mOnCloseTutorialHandler != null) {
                mOnCloseTutorialHandler.run();
            }
            mIsSearchTutorialShown = false;
            return true;
        }
        else {
            Log.e("TUT", "no active tutorial actually");
            return false;
        }
    }

    /**
     * Unlike showGenericTutorial, this path does not run the show handler or animate a hand. The
     * layout must contain all seven circle, underlay and button ids looked up here, because each
     * lookup result is dereferenced directly.
     */
    public void showSearchTutorial(FrameLayout tutorialParentLayout, final TutorialWorker.OnSearchTutorialClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(tutorialParentLayout.getContext());
        mTutorialView = inflater.inflate(R.layout.tutorial_search, tutorialParentLayout, false);
        mActiveParent = tutorialParentLayout;

        tutorialParentLayout.addView(mTutorialView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        //tint genre circle views and the underlay
        View searchTutorialCircleViewHipHop = mTutorialView.findViewById(R.id.tutorial_search_circle_view_hip_hop);
        View searchTutorialCircleViewDubstep = mTutorialView.findViewById(R.id.tutorial_search_circle_view_dubstep);
        View searchTutorialCircleViewFutureBass = mTutorialView.findViewById(R.id.tutorial_search_circle_view_future_bass);
        View searchTutorialCircleViewDnb = mTutorialView.findViewById(R.id.tutorial_search_circle_view_dnb);
        View searchTutorialCircleViewTrap = mTutorialView.findViewById(R.id.tutorial_search_circle_view_trap);
        View searchTutorialCircleViewHouse = mTutorialView.findViewById(R.id.tutorial_search_circle_view_house);
        View tutorialUnderlay = mTutorialView.findViewById(R.id.tutorial_search_underlay);

        Resources resources = tutorialParentLayout.getResources();

        MiscUtils.tintDrawableCompat(searchTutorialCircleViewHipHop.getBackground(), resources.getColor(R.color.ldp_color_blue));
        MiscUtils.tintDrawableCompat(searchTutorialCircleViewDubstep.getBackground(), resources.getColor(R.color.ldp_color_icon_orange));
        MiscUtils.tintDrawableCompat(searchTutorialCircleViewFutureBass.getBackground(), resources.getColor(R.color.ldp_color_icon_red));
        MiscUtils.tintDrawableCompat(searchTutorialCircleViewDnb.getBackground(), resources.getColor(R.color.ldp_color_icon_purple));
        MiscUtils.tintDrawableCompat(searchTutorialCircleViewTrap.getBackground(), resources.getColor(R.color.ldp_color_icon_green));
        MiscUtils.tintDrawableCompat(searchTutorialCircleViewHouse.getBackground(), resources.getColor(R.color.ldp_color_purple));
        // The underlay is tinted with the light main background colour so the genre circles stand
        // out against it.
        MiscUtils.tintDrawableCompat(tutorialUnderlay.getBackground(), resources.getColor(R.color.ldp_main_background_light));

        //set listeners to button views

        View buttonHipHop = mTutorialView.findViewById(R.id.tutorial_search_hip_hop);
        View buttonDubstep = mTutorialView.findViewById(R.id.tutorial_search_dubstep);
        View buttonFutureBass = mTutorialView.findViewById(R.id.tutorial_search_future_bass);
        View buttonDNB = mTutorialView.findViewById(R.id.tutorial_search_dnb);
        View buttonTrap = mTutorialView.findViewById(R.id.tutorial_search_trap);
        View buttonHouse = mTutorialView.findViewById(R.id.tutorial_search_house);

        // Each button gets its own listener carrying its genre constant, so a tap on the trap
        // button reports GENRE_TRAP (4).
        buttonHipHop.setOnClickListener(getOnClickListenerForGenre(TutorialWorker.GENRE_HIP_HOP, listener));
        buttonDubstep.setOnClickListener(getOnClickListenerForGenre(TutorialWorker.GENRE_DUBSTEP, listener));
        buttonFutureBass.setOnClickListener(getOnClickListenerForGenre(TutorialWorker.GENRE_FUTURE_BASS, listener));
        buttonDNB.setOnClickListener(getOnClickListenerForGenre(TutorialWorker.GENRE_DNB, listener));
        buttonTrap.setOnClickListener(getOnClickListenerForGenre(TutorialWorker.GENRE_TRAP, listener));
        buttonHouse.setOnClickListener(getOnClickListenerForGenre(TutorialWorker.GENRE_HOUSE, listener));

        // Set last, so the flag is raised only after all views have been found and wired without
        // an exception.
        mIsSearchTutorialShown = true;
    }

    /**
     * The returned listener only forwards the genre to the caller's listener and does not close
     * the overlay; the caller's listener must be non-null by the time a button is tapped.
     */
    private View.OnClickListener getOnClickListenerForGenre(final int genre, final TutorialWorker.OnSearchTutorialClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSearchButtonClicked(genre);
            }
        };
    }

    public void showFeedTutorial(FrameLayout tutorialParentLayout) {
        showGenericTutorial(tutorialParentLayout, R.layout.tutorial_feed);
    }

    public void showSwitchScenesTutorial(FrameLayout tutorialParentLayout) {
        showGenericTutorial(tutorialParentLayout, R.layout.tutorial_switch_scenes);
    }

    public void showMenuTutorial(FrameLayout tutorialParentLayout) {
        showGenericTutorial(tutorialParentLayout, R.layout.tutorial_menu);
    }

    public void showPadsEditorTutorial(FrameLayout tutorialParentLayout) {
        showGenericTutorial(tutorialParentLayout, R.layout.tutorial_pad_editor);
    }

    public void showCurrentPackTutorial(FrameLayout tutorialParentLayout) {
        showGenericTutorial(tutorialParentLayout, R.layout.tutorial_current_pack);
    }

    /**
     * The show handler runs before inflation, so it sees the state from before the new overlay
     * exists. The layout must contain an ImageView with id tutorial_hand, because animateHand
     * dereferences it without a check.
     */
    private void showGenericTutorial(FrameLayout tutorialParentLayout, int layoutResource) {
        if (mOnShowTutorialHandler != null) {
            mOnShowTutorialHandler.run();
        }
        LayoutInflater inflater = LayoutInflater.from(tutorialParentLayout.getContext());
        mTutorialView = inflater.inflate(layoutResource, tutorialParentLayout, false);
        mActiveParent = tutorialParentLayout;

        tutorialParentLayout.addView(mTutorialView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        animateHand();
    }

    public void setEventActions(Runnable onShowTutorialHandler, Runnable onCloseTutorialHandler) {
        mOnShowTutorialHandler = onShowTutorialHandler;
        mOnCloseTutorialHandler = onCloseTutorialHandler;
    }

    /**
     * Picks a direction from the hand image's rotation as set in the layout and bounces the hand
     * along it. Only exact matches of 45, 90, 135, 180, -45, -90 and -135 change the direction;
     * any other rotation, including 0, keeps the default (0, 1), which moves the hand straight
     * down.
     */
    private void animateHand() {
        ImageView handImageView = (ImageView)mTutorialView.findViewById(R.id.tutorial_hand);
        float handRotation = handImageView.getRotation();
        float curTranslationX = 0, curTranslationY = 0;
        float toTranslationXMult = 0, toTranslationYMult = 1;

        //move the hand along the direction given by its rotation
        if (handRotation == 45) {
            toTranslationXMult = -1;
            toTranslationYMult = 1;
        }
        if (handRotation == 90) {
            toTranslationXMult = -1;
            toTranslationYMult = 0;
        }
        if (handRotation == 135) {
            toTranslationXMult = -1;
            toTranslationYMult = -1;
        }
        if (handRotation == 180) {
            toTranslationXMult = 0;
            toTranslationYMult = -1;
        }
        if (handRotation == -45) {
            toTranslationXMult = 1;
            toTranslationYMult = 1;
        }
        if (handRotation == -90) {
            toTranslationXMult = 1;
            toTranslationYMult = 0;
        }
        if (handRotation == -135) {
            toTranslationXMult = 1;
            toTranslationYMult = -1;
        }

        // Worked example: with a rotation of 45 and a 100 px hand dimension, X goes to -1 × 100 ×
        // 0.2 = -20 and Y goes to 1 × 100 × 0.2 = 20, so the hand slides 20 px left and 20 px
        // down. The start values are 0, so the offsets are relative to where the layout places the
        // hand.
        float toTranslationX = curTranslationX + toTranslationXMult * (float)handImageView.getResources().getDimensionPixelSize(R.dimen.ldp_tutorial_hand_size) * TUTORIAL_HAND_TRANSLATION_K;
        float toTranslationY = curTranslationY + toTranslationYMult * (float)handImageView.getResources().getDimensionPixelSize(R.dimen.ldp_tutorial_hand_size) * TUTORIAL_HAND_TRANSLATION_K;

        TranslateAnimation translateAnimation = new TranslateAnimation(curTranslationX, toTranslationX, curTranslationY, toTranslationY);
        translateAnimation.setDuration(TUTORIAL_HAND_ANIMATION_CYCLE_DURATION_MS);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // REVERSE together with INFINITE makes the hand glide out and back until the view is
        // removed, easing at both ends because of the interpolator.
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setRepeatCount(Animation.INFINITE);

        handImageView.startAnimation(translateAnimation);
    }

    public boolean isTutorialVisible() {
        return mTutorialView != null && mActiveParent != null;
    }

    boolean isIsSearchTutorialShown() {
        return mIsSearchTutorialShown;
    }

    FrameLayout getActiveParent() {
        return mActiveParent;
    }
}
