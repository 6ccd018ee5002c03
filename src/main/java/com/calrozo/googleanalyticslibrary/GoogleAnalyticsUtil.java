/*
 * Turns app events into calls on one shared FirebaseTrackerInterface held in a static field:
 * setFirebaseTracker installs it, the many track methods send a fixed event name with an optional
 * label, and onDestroy releases and clears it. Every public method either funnels through track,
 * trackValued or setUserProperty or reads the field itself, and all of them do nothing while no
 * tracker is set, so events fired before setFirebaseTracker or after onDestroy are lost, not
 * queued. No other state is kept, so each call sends its events once and repeated calls send
 * repeats.
 */
package com.calrozo.googleanalyticslibrary;

import android.content.Context;

/**
 * Static analytics entry points of the app: each call becomes one event on the tracker the activity set
 * with setFirebaseTracker (no tracker set: the call does nothing).
 */
public class GoogleAnalyticsUtil {

    /**
     * Volatile so a tracker set or cleared on one thread is seen by calls on another; every method
     * copies it to a local once, so the null check and the call use the same object even if
     * onDestroy clears the field in between.
     */
    private static volatile FirebaseTrackerInterface sTracker = null;

    /**
     * Replaces any earlier tracker without calling its onDestroy; passing null turns every
     * tracking call into a no-op.
     */
    public static void setFirebaseTracker(FirebaseTrackerInterface tracker) {
        sTracker = tracker;
    }

    /**
     * Sends eventName with null as the second argument and the label third; methods without a
     * label pass null, so both slots can be null.
     */
    private static void track(String eventName, String label) {
        FirebaseTrackerInterface tracker = sTracker;
        if (tracker != null) {
            tracker.trackEvent(eventName, null, label);
        }
    }

    /**
     * Passes the value before the label, the reverse of this method's own parameter order, to
     * match the argument order of trackValuedEvent.
     */
    private static void trackValued(String eventName, String label, String value) {
        FirebaseTrackerInterface tracker = sTracker;
        if (tracker != null) {
            tracker.trackValuedEvent(eventName, null, value, label);
        }
    }

    /**
     * Used only by the dimension setters; properties go through setUserProperty on the tracker,
     * never as events.
     */
    private static void setUserProperty(String propertyName, String propertyValue) {
        FirebaseTrackerInterface tracker = sTracker;
        if (tracker != null) {
            tracker.setUserProperty(propertyName, propertyValue);
        }
    }

    /**
     * Drops the tracker after telling it to release itself; the next activity sets a new one.
     */
    public static void onDestroy() {
        // The field is cleared before the old tracker is told to release itself, so calls made
        // from this point see null and are dropped instead of reaching a tracker that is shutting
        // down. A second onDestroy finds null and does nothing.
        FirebaseTrackerInterface tracker = sTracker;
        sTracker = null;
        if (tracker != null) {
            tracker.onDestroy();
        }
    }

    /**
     * Sends two things to the same tracker: a screen view, then an "Open Page" event that carries
     * pageName in the second slot, where track would put null, and no label.
     */
    public static void trackOpenPage(Context context, String pageName) {
        FirebaseTrackerInterface tracker = sTracker;
        if (tracker != null) {
            tracker.trackOpenScreen(pageName);
            tracker.trackEvent("Open Page", pageName, null);
        }
    }

    /**
     * The id goes both to setUserId and, through setUserProperty, as the user_id property; the
     * second step reads the tracker field again on its own.
     */
    public static void setDimensionUserId(Context context, String userId) {
        FirebaseTrackerInterface tracker = sTracker;
        if (tracker != null) {
            tracker.setUserId(userId);
        }
        setUserProperty("user_id", userId);
    }

    /**
     * Coins arrive already as text, so no number formatting happens here; setDimensionTotalCoins
     * below does the same under total_coins.
     */
    public static void setDimensionCurrentCoins(Context context, String coins) {
        setUserProperty("current_coins", coins);
    }

    public static void setDimensionTotalCoins(Context context, String coins) {
        setUserProperty("total_coins", coins);
    }

    /**
     * Forwards all four arguments unchanged; no event name is added and nothing is built from them
     * here.
     */
    public static void firebaseIndexPreset(String presetName, String appUrl, String image, String description) {
        FirebaseTrackerInterface tracker = sTracker;
        if (tracker != null) {
            tracker.indexPreset(presetName, appUrl, image, description);
        }
    }

    /**
     * Start and end of a preset view are two separate calls; the end one goes to the tracker's
     * logFirebasePresetActionActionEnd.
     */
    public static void logFirebasePresetViewActionStart(String presetName, String appUrl) {
        FirebaseTrackerInterface tracker = sTracker;
        if (tracker != null) {
            tracker.logFirebasePresetViewActionStart(presetName, appUrl);
        }
    }

    public static void logFirebasePresetViewActionEnd(String presetName, String appUrl) {
        FirebaseTrackerInterface tracker = sTracker;
        if (tracker != null) {
            tracker.logFirebasePresetActionActionEnd(presetName, appUrl);
        }
    }

    /**
     * From here on each method fixes one event name and hands its label to track; the sent name is
     * the method name after "track", split into capitalised words, e.g. trackOpenAd sends "Open
     * Ad".
     */
    public static void trackAddToFavouriteMoreButtonClickedForPreset(Context context, String label) {
        track("Add To Favourite More Button Clicked For Preset", label);
    }

    /**
     * A different name from the More Button variant above, so the tracker receives the two as
     * distinct events.
     */
    public static void trackAddToFavouritePreset(Context context, String label) {
        track("Add To Favourite Preset", label);
    }

    public static void trackCancelToGenerateVideo(Context context, String label) {
        track("Cancel To Generate Video", label);
    }

    /**
     * Download events come as a set of Start, Success, Failed and Cancelled Download Preset; only
     * the Failed one adds an error message to the label.
     */
    public static void trackCancelledDownloadPreset(Context context, String label) {
        track("Cancelled Download Preset", label);
    }

    public static void trackCustomPresetCopied(Context context, String label) {
        track("Custom Preset Copied", label);
    }

    public static void trackCustomPresetCreationEmptyPresetWillBeCreated(Context context, String label) {
        track("Custom Preset Creation Empty Preset Will Be Created", label);
    }

    public static void trackCustomPresetCreationTryToImportWithLink(Context context, String label) {
        track("Custom Preset Creation Try To Import With Link", label);
    }

    public static void trackCustomPresetDeleted(Context context, String label) {
        track("Custom Preset Deleted", label);
    }

    /**
     * The custom preset methods report Started, Finished and Failed for Archive, Download, Get
     * Info, Parse Config, Save Info and Upload, each step as three event names that differ only in
     * that word; Share has only a Started event.
     */
    public static void trackCustomPresetFailedToArchive(Context context, String label) {
        track("Custom Preset Failed To Archive", label);
    }

    public static void trackCustomPresetFailedToDownload(Context context, String label) {
        track("Custom Preset Failed To Download", label);
    }

    public static void trackCustomPresetFailedToGetInfo(Context context, String label) {
        track("Custom Preset Failed To Get Info", label);
    }

    public static void trackCustomPresetFailedToParseConfig(Context context, String label) {
        track("Custom Preset Failed To Parse Config", label);
    }

    public static void trackCustomPresetFailedToSaveInfo(Context context, String label) {
        track("Custom Preset Failed To Save Info", label);
    }

    public static void trackCustomPresetFailedToUpload(Context context, String label) {
        track("Custom Preset Failed To Upload", label);
    }

    public static void trackCustomPresetFinishedToArchive(Context context, String label) {
        track("Custom Preset Finished To Archive", label);
    }

    public static void trackCustomPresetFinishedToDownload(Context context, String label) {
        track("Custom Preset Finished To Download", label);
    }

    public static void trackCustomPresetFinishedToGetInfo(Context context, String label) {
        track("Custom Preset Finished To Get Info", label);
    }

    public static void trackCustomPresetFinishedToParseConfig(Context context, String label) {
        track("Custom Preset Finished To Parse Config", label);
    }

    public static void trackCustomPresetFinishedToSaveInfo(Context context, String label) {
        track("Custom Preset Finished To Save Info", label);
    }

    public static void trackCustomPresetFinishedToUpload(Context context, String label) {
        track("Custom Preset Finished To Upload", label);
    }

    public static void trackCustomPresetGoingToBeOpened(Context context, String label) {
        track("Custom Preset Going To Be Opened", label);
    }

    public static void trackCustomPresetRenamed(Context context, String label) {
        track("Custom Preset Renamed", label);
    }

    public static void trackCustomPresetStartedToArchive(Context context, String label) {
        track("Custom Preset Started To Archive", label);
    }

    public static void trackCustomPresetStartedToDownload(Context context, String label) {
        track("Custom Preset Started To Download", label);
    }

    public static void trackCustomPresetStartedToGetInfo(Context context, String label) {
        track("Custom Preset Started To Get Info", label);
    }

    public static void trackCustomPresetStartedToParseConfig(Context context, String label) {
        track("Custom Preset Started To Parse Config", label);
    }

    public static void trackCustomPresetStartedToSaveInfo(Context context, String label) {
        track("Custom Preset Started To Save Info", label);
    }

    public static void trackCustomPresetStartedToShare(Context context, String label) {
        track("Custom Preset Started To Share", label);
    }

    public static void trackCustomPresetStartedToUpload(Context context, String label) {
        track("Custom Preset Started To Upload", label);
    }

    /**
     * Delete Preset Files and Delete Preset Files Failed are separate events; this class keeps
     * nothing that links one call to the other.
     */
    public static void trackDeletePresetFiles(Context context, String label) {
        track("Delete Preset Files", label);
    }

    public static void trackDeletePresetFilesFailed(Context context, String label) {
        track("Delete Preset Files Failed", label);
    }

    public static void trackDeletePresetMoreButtonClickedForPreset(Context context, String label) {
        track("Delete Preset More Button Clicked For Preset", label);
    }

    public static void trackDragPadsEnabledInPreset(Context context, String label) {
        track("Drag Pads Enabled In Preset", label);
    }

    public static void trackEditPadsModeSelectedInPreset(Context context, String label) {
        track("Edit Pads Mode Selected In Preset", label);
    }

    public static void trackEditPadsPitchEnabledInPreset(Context context, String label) {
        track("Edit Pads Pitch Enabled In Preset", label);
    }

    /**
     * The sent name spaces the two capitals as "F X", unlike the method name.
     */
    public static void trackFXClickedInPreset(Context context, String label) {
        track("F X Clicked In Preset", label);
    }

    public static void trackFailedToGenerateVideoForRecord(Context context, String label) {
        track("Failed To Generate Video For Record", label);
    }

    /**
     * Label and detail are joined with a comma and space, so "Kick" and "missing file" give the
     * label "Kick, missing file"; a null part becomes the text null through string concatenation.
     */
    public static void trackFailedToOpenPresetSample(Context context, String label, String detail) {
        track("Failed To Open Preset Sample", label + ", " + detail);
    }

    public static void trackFailedTransactionError(Context context, String label) {
        track("Failed Transaction Error", label);
    }

    /**
     * Joined with a colon instead of a comma: "Drums" and "timeout" give "Drums: timeout".
     */
    public static void trackFailedDownloadPreset(Context context, String label, String errorMessage) {
        track("Failed Download Preset", label + ": " + errorMessage);
    }

    /**
     * Has no label, so the event goes out with null in both the second and third slots.
     */
    public static void trackFirstAppLaunch(Context context) {
        track("First App Launch", null);
    }

    public static void trackInAppProductsRequestFailedWithError(Context context, String label) {
        track("In App Products Request Failed With Error", label);
    }

    /**
     * Uses the same comma join as trackFailedToOpenPresetSample.
     */
    public static void trackInternalEventWithAction(Context context, String label, String detail) {
        track("Internal Event With Action", label + ", " + detail);
    }

    public static void trackListenToAudioPreviewPreset(Context context, String label) {
        track("Listen To Audio Preview Preset", label);
    }

    public static void trackMorePresetInfoShownInPreset(Context context, String label) {
        track("More Preset Info Shown In Preset", label);
    }

    /**
     * The int is turned into decimal text with "" + value, e.g. 40 becomes "40", and goes through
     * trackValued with the label kept as a separate argument.
     */
    public static void trackNotEnoughCoinsToPurchasePreset(Context context, String label, int value) {
        trackValued("Not Enough Coins To Purchase Preset", label, "" + value);
    }

    public static void trackNotLoggedInToPurchasePreset(Context context, String label) {
        track("Not Logged In To Purchase Preset", label);
    }

    public static void trackOpenAd(Context context, String label) {
        track("Open Ad", label);
    }

    public static void trackOpenCommunity(Context context, String label) {
        track("Open Community", label);
    }

    /**
     * Open Preset, Open Preset In Player and Prepare Preset For Player are three distinct event
     * names, each sending only the label.
     */
    public static void trackOpenPreset(Context context, String label) {
        track("Open Preset", label);
    }

    public static void trackOpenPresetInPlayer(Context context, String label) {
        track("Open Preset In Player", label);
    }

    public static void trackOpenPresetPageMoreButtonClickedForPreset(Context context, String label) {
        track("Open Preset Page More Button Clicked For Preset", label);
    }

    /**
     * Detail is appended after a comma like the other two-part labels; trackPurchasePresetFailed,
     * trackSharePreset and trackShareRecordVideo build theirs the same way.
     */
    public static void trackOpenVideo(Context context, String label, String detail) {
        track("Open Video", label + ", " + detail);
    }

    /**
     * The Pad Editor methods without a label parameter send null as the label; those that take one
     * pass it through unchanged.
     */
    public static void trackPadEditorColorChosen(Context context) {
        track("Pad Editor Color Chosen", null);
    }

    public static void trackPadEditorDragPadsEnabled(Context context) {
        track("Pad Editor Drag Pads Enabled", null);
    }

    public static void trackPadEditorDuplicatePadEnabled(Context context) {
        track("Pad Editor Duplicate Pad Enabled", null);
    }

    public static void trackPadEditorEditPadTabChosen(Context context) {
        track("Pad Editor Edit Pad Tab Chosen", null);
    }

    public static void trackPadEditorEmptyPresetCreated(Context context, String label) {
        track("Pad Editor Empty Preset Created", label);
    }

    public static void trackPadEditorFinishedToRecordMicrophone(Context context) {
        track("Pad Editor Finished To Record Microphone", null);
    }

    public static void trackPadEditorGoingToBeClosed(Context context) {
        track("Pad Editor Going To Be Closed", null);
    }

    public static void trackPadEditorGroupChosen(Context context) {
        track("Pad Editor Group Chosen", null);
    }

    public static void trackPadEditorLoadSoundOptionChosen(Context context, String label) {
        track("Pad Editor Load Sound Option Chosen", label);
    }

    public static void trackPadEditorLoadSoundTabChosen(Context context) {
        track("Pad Editor Load Sound Tab Chosen", null);
    }

    public static void trackPadEditorOpenedForPreset(Context context, String label) {
        track("Pad Editor Opened For Preset", label);
    }

    public static void trackPadEditorPitchChanged(Context context) {
        track("Pad Editor Pitch Changed", null);
    }

    public static void trackPadEditorPlayModeChanged(Context context) {
        track("Pad Editor Play Mode Changed", null);
    }

    public static void trackPadEditorPresetGoingToBeSaved(Context context, String label) {
        track("Pad Editor Preset Going To Be Saved", label);
    }

    public static void trackPadEditorPresetNotSaved(Context context, String label) {
        track("Pad Editor Preset Not Saved", label);
    }

    public static void trackPadEditorPresetSaved(Context context, String label) {
        track("Pad Editor Preset Saved", label);
    }

    public static void trackPadEditorSampleGoingToBeEdited(Context context, String label) {
        track("Pad Editor Sample Going To Be Edited", label);
    }

    public static void trackPadEditorSampleRenamed(Context context, String label) {
        track("Pad Editor Sample Renamed", label);
    }

    public static void trackPadEditorSavingForAds(Context context, String label) {
        track("Pad Editor Saving For Ads", label);
    }

    public static void trackPadEditorSavingForCoins(Context context, String label) {
        track("Pad Editor Saving For Coins", label);
    }

    public static void trackPadEditorSavingWithoutAdsAndCoins(Context context, String label) {
        track("Pad Editor Saving Without Ads And Coins", label);
    }

    public static void trackPadEditorSoundChosen(Context context, String label) {
        track("Pad Editor Sound Chosen", label);
    }

    /**
     * The long is sent as decimal text, e.g. 2500L becomes "2500"; no unit is attached to it here.
     */
    public static void trackPadEditorSoundGoingToBeCropped(Context context, String label, long value) {
        trackValued("Pad Editor Sound Going To Be Cropped", label, "" + value);
    }

    public static void trackPadEditorSoundLoaded(Context context, String label) {
        track("Pad Editor Sound Loaded", label);
    }

    public static void trackPadEditorSoundLoadingFailed(Context context, String label) {
        track("Pad Editor Sound Loading Failed", label);
    }

    public static void trackPadEditorSoundPlayed(Context context, String label) {
        track("Pad Editor Sound Played", label);
    }

    public static void trackPadEditorStartedToRecordMicrophone(Context context) {
        track("Pad Editor Started To Record Microphone", null);
    }

    public static void trackPreparePresetForPlayer(Context context, String label) {
        track("Prepare Preset For Player", label);
    }

    /**
     * The deep link pair differs only by the Failed suffix; the label is passed as is in both.
     */
    public static void trackPreviewPresetDeepLink(Context context, String label) {
        track("Preview Preset Deep Link", label);
    }

    public static void trackPreviewPresetDeepLinkFailed(Context context, String label) {
        track("Preview Preset Deep Link Failed", label);
    }

    public static void trackPromoButtonClick(Context context, String label) {
        track("Promo Button Click", label);
    }

    /**
     * trackPurchasePreset and trackStartPurchasePreset take a long value while
     * trackNotEnoughCoinsToPurchasePreset takes an int; all three reach trackValuedEvent as text
     * in the same way.
     */
    public static void trackPurchasePreset(Context context, String label, long value) {
        trackValued("Purchase Preset", label, "" + value);
    }

    public static void trackPurchasePresetFailed(Context context, String label, String detail) {
        track("Purchase Preset Failed", label + ", " + detail);
    }

    /**
     * The Rate Us methods cross Accept or Decline with Rate or Feedback and with After App Install
     * or After App Update, plus one Shown event for each case; each is a plain labelled event.
     */
    public static void trackRateUsAcceptToFeedbackAfterAppInstall(Context context, String label) {
        track("Rate Us Accept To Feedback After App Install", label);
    }

    public static void trackRateUsAcceptToFeedbackAfterAppUpdate(Context context, String label) {
        track("Rate Us Accept To Feedback After App Update", label);
    }

    public static void trackRateUsAcceptToRateAfterAppInstall(Context context, String label) {
        track("Rate Us Accept To Rate After App Install", label);
    }

    public static void trackRateUsAcceptToRateAfterAppUpdate(Context context, String label) {
        track("Rate Us Accept To Rate After App Update", label);
    }

    public static void trackRateUsDeclineToFeedbackAfterAppInstall(Context context, String label) {
        track("Rate Us Decline To Feedback After App Install", label);
    }

    public static void trackRateUsDeclineToFeedbackAfterAppUpdate(Context context, String label) {
        track("Rate Us Decline To Feedback After App Update", label);
    }

    public static void trackRateUsDeclineToRateAfterAppInstall(Context context, String label) {
        track("Rate Us Decline To Rate After App Install", label);
    }

    public static void trackRateUsDeclineToRateAfterAppUpdate(Context context, String label) {
        track("Rate Us Decline To Rate After App Update", label);
    }

    public static void trackRateUsShownAfterAppInstall(Context context, String label) {
        track("Rate Us Shown After App Install", label);
    }

    public static void trackRateUsShownAfterAppUpdate(Context context, String label) {
        track("Rate Us Shown After App Update", label);
    }

    public static void trackRecordCancelledWithPreset(Context context, String label) {
        track("Record Cancelled With Preset", label);
    }

    public static void trackRecordDialogShownWithPreset(Context context, String label) {
        track("Record Dialog Shown With Preset", label);
    }

    public static void trackRecordRenamedWithName(Context context, String label) {
        track("Record Renamed With Name", label);
    }

    /**
     * The saved record event carries an int value as text next to the name label, while the other
     * Record events send a label only.
     */
    public static void trackRecordSavedWithName(Context context, String label, int value) {
        trackValued("Record Saved With Name", label, "" + value);
    }

    public static void trackRecordStartedWithPreset(Context context, String label) {
        track("Record Started With Preset", label);
    }

    public static void trackRemoveFromFavouriteMoreButtonClickedForPreset(Context context, String label) {
        track("Remove From Favourite More Button Clicked For Preset", label);
    }

    public static void trackRemoveFromFavouritePreset(Context context, String label) {
        track("Remove From Favourite Preset", label);
    }

    /**
     * Rewarded video events mostly have no label; only Failed To Load and Rewarded pass one
     * through.
     */
    public static void trackRewardedVideoApplicationLeft(Context context) {
        track("Rewarded Video Application Left", null);
    }

    public static void trackRewardedVideoClosed(Context context) {
        track("Rewarded Video Closed", null);
    }

    public static void trackRewardedVideoEarnCoinsClicked(Context context) {
        track("Rewarded Video Earn Coins Clicked", null);
    }

    public static void trackRewardedVideoFailedToLoad(Context context, String label) {
        track("Rewarded Video Failed To Load", label);
    }

    public static void trackRewardedVideoLoaded(Context context) {
        track("Rewarded Video Loaded", null);
    }

    public static void trackRewardedVideoOpened(Context context) {
        track("Rewarded Video Opened", null);
    }

    public static void trackRewardedVideoPlayVideoClicked(Context context) {
        track("Rewarded Video Play Video Clicked", null);
    }

    public static void trackRewardedVideoRewarded(Context context, String label) {
        track("Rewarded Video Rewarded", label);
    }

    public static void trackRewardedVideoStartedPlaying(Context context) {
        track("Rewarded Video Started Playing", null);
    }

    public static void trackSceneChangedForPreset(Context context, String label) {
        track("Scene Changed For Preset", label);
    }

    public static void trackSearchFeedWithSearchTerm(Context context, String label) {
        track("Search Feed With Search Term", label);
    }

    public static void trackSelectPresetsList(Context context, String label) {
        track("Select Presets List", label);
    }

    public static void trackSharePreset(Context context, String label, String detail) {
        track("Share Preset", label + ", " + detail);
    }

    public static void trackSharePresetMoreButtonClickedForPreset(Context context, String label) {
        track("Share Preset More Button Clicked For Preset", label);
    }

    public static void trackShareRecord(Context context, String label) {
        track("Share Record", label);
    }

    public static void trackShareRecordVideo(Context context, String label, String detail) {
        track("Share Record Video", label + ", " + detail);
    }

    public static void trackSpecialOfferCloseClicked(Context context) {
        track("Special Offer Close Clicked", null);
    }

    public static void trackStartDownloadPreset(Context context, String label) {
        track("Start Download Preset", label);
    }

    public static void trackStartPurchasePreset(Context context, String label, long value) {
        trackValued("Start Purchase Preset", label, "" + value);
    }

    public static void trackStartToGenerateVideoForRecord(Context context, String label) {
        track("Start To Generate Video For Record", label);
    }

    public static void trackStartToPlayRecord(Context context, String label) {
        track("Start To Play Record", label);
    }

    public static void trackStepSequencerEnabledForPreset(Context context, String label) {
        track("Step Sequencer Enabled For Preset", label);
    }

    public static void trackStopToPlayRecord(Context context, String label) {
        track("Stop To Play Record", label);
    }

    public static void trackSubscriptionPurchaseClicked(Context context, String label) {
        track("Subscription Purchase Clicked", label);
    }

    public static void trackSuccessDownloadPreset(Context context, String label) {
        track("Success Download Preset", label);
    }

    /**
     * Only the successful transaction carries a value; trackFailedTransactionError sends its label
     * alone.
     */
    public static void trackSuccessTransactionWithProduct(Context context, String label, int value) {
        trackValued("Success Transaction With Product", label, "" + value);
    }

    public static void trackUserFailedChangeName(Context context, String label) {
        track("User Failed Change Name", label);
    }

    public static void trackUserFailedChangePassword(Context context, String label) {
        track("User Failed Change Password", label);
    }

    /**
     * Login failures are told apart by the provider word in the event name, not by the label.
     */
    public static void trackUserFailedLoginFacebook(Context context, String label) {
        track("User Failed Login Facebook", label);
    }

    public static void trackUserFailedLoginFirebase(Context context, String label) {
        track("User Failed Login Firebase", label);
    }

    public static void trackUserFailedLoginGoogle(Context context, String label) {
        track("User Failed Login Google", label);
    }

    public static void trackUserFailedSyncWithPrevAccount(Context context, String label) {
        track("User Failed Sync With Prev Account", label);
    }

    public static void trackUserFailedToLogIn(Context context, String label) {
        track("User Failed To Log In", label);
    }

    public static void trackUserFailedToRegisterWithEmail(Context context, String label) {
        track("User Failed To Register With Email", label);
    }

    public static void trackUserLoggedIn(Context context, String label) {
        track("User Logged In", label);
    }

    /**
     * Logout sends no label, so the event itself holds nothing beyond its name.
     */
    public static void trackUserLoggedOut(Context context) {
        track("User Logged Out", null);
    }

    public static void trackUserStartChangeName(Context context) {
        track("User Start Change Name", null);
    }

    public static void trackUserStartChangePassword(Context context) {
        track("User Start Change Password", null);
    }

    public static void trackUserStartLoginEmail(Context context) {
        track("User Start Login Email", null);
    }

    public static void trackUserStartLoginFacebook(Context context) {
        track("User Start Login Facebook", null);
    }

    /**
     * Unlike the other User Start methods, the Google login start takes a label.
     */
    public static void trackUserStartLoginGoogle(Context context, String label) {
        track("User Start Login Google", label);
    }

    public static void trackUserStartRegisterWithEmail(Context context) {
        track("User Start Register With Email", null);
    }

    public static void trackUserStartSyncWithPrevAccount(Context context) {
        track("User Start Sync With Prev Account", null);
    }

    /**
     * The boolean becomes the label "true" or "false" through string concatenation.
     */
    public static void trackUserStartedToLogIn(Context context, boolean flag) {
        track("User Started To Log In", "" + flag);
    }

    public static void trackUserSuccessChangeName(Context context) {
        track("User Success Change Name", null);
    }

    public static void trackUserSuccessChangePassword(Context context) {
        track("User Success Change Password", null);
    }

    public static void trackUserSuccessLoginFirebase(Context context) {
        track("User Success Login Firebase", null);
    }

    public static void trackUserSuccessSyncWithPrevAccount(Context context) {
        track("User Success Sync With Prev Account", null);
    }

    /**
     * Pairs with trackStartToGenerateVideoForRecord; the failure and cancel cases are
     * trackFailedToGenerateVideoForRecord and trackCancelToGenerateVideo.
     */
    public static void trackVideoGeneratedSuccessfullyForRecord(Context context, String label) {
        track("Video Generated Successfully For Record", label);
    }
}
