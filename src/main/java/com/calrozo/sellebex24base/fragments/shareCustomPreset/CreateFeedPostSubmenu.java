/*
 * Step contract: CreateFeedPostFragment calls initLayout after construction, then forwards back,
 * pause, destroy and replacement events.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

public interface CreateFeedPostSubmenu {
    void initLayout(final CreateFeedPostFragment parentFragment);

    boolean onBackPressed();

    void onPause();

    void onDestroy();

    void onGoingToBeReplaced();
}
