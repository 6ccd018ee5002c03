/*
 * Fragment for the top control bar. It holds the record, edit, loop and FX toggles, the scene A/B
 * switch, an edit submenu (pitch or drag pads) and a pitch slider with a hold button. Button state
 * is kept in boolean flags and pushed to the PadsFragment, which is looked up through the fragment
 * manager, and to the SoundPoolPadsPlayer. The top toggles exclude each other through
 * resetToggleTopMenuButtons, and the submenu toggles do the same through
 * resetToggleTopSubmenuButtons. setSoundPoolPadsPlayerInsatnce must run before the record, slider
 * or hold handlers fire, because they call the player and runnables without null checks.
 */
package com.calrozo.sellebex24base.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.sellebex24base.views.buttons.ToggleTopMenuButton;
import com.calrozo.sellebex24base.views.buttons.ToggleTopSubmenuButton;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;

public class TopMenuFragment extends Fragment{
    ImageButton mBtnMenu;
    ToggleTopMenuButton mBtnRecord;
    ToggleTopMenuButton mBtnEditPads;
    ToggleTopMenuButton mBtnLoop;
    ToggleTopMenuButton mBtnFX;
    ImageButton mBtnSceneA;
    ImageButton mBtnSceneB;
    LinearLayout mLayoutTopSubmenuEdit;
    LinearLayout mLayoutTopSubmenuSlider;
    LinearLayout mTopSubmenuSlider;
    View mTopMenuSliderIndicator;
    ToggleTopSubmenuButton mBtnEditPitch;
    ToggleTopSubmenuButton mBtnDragPads;
    ImageButton mBtnBack;
    TextView    mHoldButton;

    /**
     * Mode flags are the source of truth for the toggles. The buttons' selected state and images
     * are set from them, not read back.
     */
    private boolean mIsRecordState = false;
    private boolean mIsEditPadsMode = false;
    private boolean mIsLoopMode = false;
    private boolean mIsFX = false;
    private boolean mIsPitchMode = false;
    private boolean mIsDragPadsMode = false;
    /**
     * Stays null until setSoundPoolPadsPlayerInsatnce is called.
     */
    SoundPoolPadsPlayer mSoundPoolPadsPlayer = null;
    private boolean mIsSliderTouchInProcess = false;
    private boolean mIsHoldModeOn = false;
    private boolean mIsCurrentSceneA = true;

    /**
     * Supplied by the host together with the player. They are run when recording starts and stops.
     */
    Runnable mRecordStartRunnable;
    Runnable mStopRecordRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_top_menu, container, false);
        mBtnMenu = (ImageButton) v.findViewById(R.id.btn_menu);
        mBtnRecord = (ToggleTopMenuButton) v.findViewById(R.id.btn_record);
        mBtnEditPads = (ToggleTopMenuButton) v.findViewById(R.id.btn_edit_pads);
        mBtnLoop = (ToggleTopMenuButton) v.findViewById(R.id.btn_loop);
        mBtnFX = (ToggleTopMenuButton) v.findViewById(R.id.btn_fx);
        mBtnSceneA = (ImageButton) v.findViewById(R.id.btn_scene_a);
        mBtnSceneB = (ImageButton) v.findViewById(R.id.btn_scene_b);
        mLayoutTopSubmenuEdit = (LinearLayout) v.findViewById(R.id.layout_top_submenu_edit);
        mLayoutTopSubmenuSlider = (LinearLayout) v.findViewById(R.id.layout_top_submenu_slider);
        mTopSubmenuSlider = (LinearLayout) v.findViewById(R.id.top_submenu_slider);
        mTopMenuSliderIndicator = v.findViewById(R.id.top_menu_slider_indicator);
        mHoldButton = (TextView) v.findViewById(R.id.top_menu_slider_hold_button);
        mBtnEditPitch= (ToggleTopSubmenuButton) v.findViewById(R.id.btn_edit_pitch);
        mBtnDragPads = (ToggleTopSubmenuButton) v.findViewById(R.id.btn_drag_pads);
        mBtnSceneA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnSceneA.setVisibility(View.GONE);
                mBtnSceneB.setVisibility(View.VISIBLE);
            }
        });

        mBtnMenu.setOnClickListener(onClickMenuHandler);
        mBtnEditPads.setOnClickListener(onClickEditHandler);
        mBtnRecord.setOnClickListener(onClickRecordHandler);
        mBtnLoop.setOnClickListener(onClickLoopHandler);
        mBtnFX.setOnClickListener(onClickFXHandler);
        mBtnSceneA.setOnClickListener(onClickSceneHandler);
        mBtnSceneB.setOnClickListener(onClickSceneHandler);
        mBtnEditPitch.setOnClickListener(onClickEditPitchHandler);
        mBtnDragPads.setOnClickListener(onClickDragPadsHandler);
        mTopSubmenuSlider.setOnTouchListener(onTouchSlider);
        mHoldButton.setOnClickListener(onHoldButtonClickHandler);
        // Only builds whose BUILD_VERSION is not 1 look up the back button, to hide it. In build 1
        // mBtnBack stays null.
        if(VersionConfig.BUILD_VERSION != 1){
            mBtnBack = (ImageButton) v.findViewById(R.id.btn_menu_go_back);
            mBtnBack.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // View references are cleared here, so any public method below that touches a button
        // throws NullPointerException if called after detach.
        mBtnMenu = null;
        mBtnRecord = null;
        mBtnEditPads = null;
        mBtnLoop = null;
        mBtnFX = null;
        mBtnSceneA = null;
        mBtnSceneB = null;
        mLayoutTopSubmenuEdit = null;
        mLayoutTopSubmenuSlider = null;
        mTopSubmenuSlider = null;
        mTopMenuSliderIndicator = null;
        mHoldButton = null;
        mBtnEditPitch = null;
        mBtnDragPads = null;
        mBtnBack = null;
    }

    /**
     * Stores the player and both recording callbacks. Each later call replaces all three.
     */
    public void setSoundPoolPadsPlayerInsatnce(SoundPoolPadsPlayer soundPoolPadsPlayer, Runnable startRecrodRunnable, Runnable stopRecordRunnable){
        mSoundPoolPadsPlayer = soundPoolPadsPlayer;
        mRecordStartRunnable = startRecrodRunnable;
        mStopRecordRunnable = stopRecordRunnable;
    }

    private View.OnClickListener onClickMenuHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every top toggle except edit is cleared, and edit mode is then switched off
            // explicitly. As a result all modes end up off before any active recording is stopped
            // and MainActivity swaps the fragment.
            resetToggleTopMenuButtons(mBtnEditPads);
            setEditPadsMode(false);
            stopRecordOnButtonClick();
            ((MainActivity) getActivity()).replaceFragment(1, false);
        }
    };

    private View.OnClickListener onClickRecordHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears edit, loop and FX first. Loop mode and edit mode are therefore off whenever
            // recording is toggled.
            resetToggleTopMenuButtons(mBtnRecord);
            mIsRecordState = !mIsRecordState;
            changeRecordImage(mIsRecordState);
            if(mIsRecordState){
                // The player starts recording before the host callback runs, so the callback sees
                // a player that is already recording.
                mSoundPoolPadsPlayer.startRecroding();
                mRecordStartRunnable.run();
            }
            else{
                mStopRecordRunnable.run();
                // Stopping also switches off and resets the pads' loop modes.
                getPadsFragment().setLoopModesOff();
                getPadsFragment().resetLoopModes();
            }
        }
    };

    private View.OnClickListener onClickEditHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Entering edit mode clears every top toggle and both submenu toggles. Leaving it
            // skips this, so only edit state changes.
            if(!mIsEditPadsMode){
                resetToggleTopMenuButtons(null);
                resetToggleTopSubmenuButtons(null);
            }
            // setEditPadsMode(true) also turns pitch mode on, so entering edit always starts in
            // pitch editing.
            setEditPadsMode(!mIsEditPadsMode);
            // Any click on edit, whether on or off, ends an active recording.
            stopRecordOnButtonClick();
        }
    };


    public void changeRecordImage(boolean isRecording){
        // Finds the record button through the activity's view tree rather than the mBtnRecord
        // field.
        ToggleTopMenuButton recButton = (ToggleTopMenuButton) getActivity().findViewById(R.id.btn_record);
        if(!isRecording) recButton.setImageResource(R.drawable.btn_rec);
        else recButton.setImageResource(R.drawable.btn_rec_highlighted);

        recButton.setIsSelected(isRecording);
    }

    public void stopRecordOnButtonClick(){
        // Does nothing unless recording. Otherwise it resets the record image, runs the stop
        // callback and clears the pads' loop modes, matching the off branch of the record handler.
        if(mIsRecordState){
            setRecordingStopped();
            mStopRecordRunnable.run();
            getPadsFragment().setLoopModesOff();
            getPadsFragment().resetLoopModes();
        }
    }

    public void setRecordingStopped(){
        changeRecordImage(false);
        mIsRecordState = false;
    }

    private View.OnClickListener onClickLoopHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetToggleTopMenuButtons(mBtnLoop);
            setIsLoopMode(!mIsLoopMode);
        }
    };

    /**
     * Keeps the flag, button selection, pads fragment and image in step.
     */
    public void setIsLoopMode(boolean isLoopMode){
        mIsLoopMode = isLoopMode;
        mBtnLoop.setIsSelected(mIsLoopMode);
        getPadsFragment().setIsLoopMode(mIsLoopMode);
        setLoopButtonHighlighted(mIsLoopMode);
    }

    /**
     * Has the same effect as setIsLoopMode(false).
     */
    public void resetLoopMenuState(){
        mIsLoopMode = false;
        mBtnLoop.setIsSelected(false);
        setLoopButtonHighlighted(false);
        getPadsFragment().setIsLoopMode(mIsLoopMode);
    }

    private View.OnClickListener onClickFXHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only clears the other top toggles. mIsFX is never changed here.
            resetToggleTopMenuButtons(mBtnFX);
        }
    };

    private View.OnClickListener onClickEditPitchHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setPitchMode also clears drag mode, so the two submenu modes never stay on together.
            setPitchMode(!mIsPitchMode);
        }
    };

    private View.OnClickListener onClickDragPadsHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing pitch runs setPitchMode(false), which in turn clears drag mode. That is why
            // drag is selected and enabled only after this call.
            resetToggleTopSubmenuButtons(mBtnDragPads);
            mBtnDragPads.setIsSelected(true);
            getPadsFragment().setDragMode(true);
        }
    };

    private View.OnClickListener onClickSceneHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchScenes();
        }
    };

    public void switchScenes(){
        ImageButton btnToShow = mBtnSceneB;
        ImageButton btnToHide = mBtnSceneA;
        // Chooses direction from which button is visible now. Example: B visible, so A is shown
        // and B hidden.
        if (mBtnSceneB.getVisibility() == View.VISIBLE) {
            btnToShow = mBtnSceneA;
            btnToHide = mBtnSceneB;
        }
        btnToShow.setVisibility(View.VISIBLE);
        btnToHide.setVisibility(View.GONE);
        // Flips the flag. It is read by resetScene to decide whether a switch back to A is needed.
        mIsCurrentSceneA = !mIsCurrentSceneA ? true : false;
        getPadsFragment().switchScenes();
    }

    private void setEditPadsMode(boolean isEditPadsMode){
        mIsEditPadsMode = isEditPadsMode;
        mBtnEditPads.setIsSelected(mIsEditPadsMode);
        // Edit on shows the edit submenu in place of the slider and starts in pitch mode. Edit off
        // restores the slider.
        if(mIsEditPadsMode){
            mLayoutTopSubmenuEdit.setVisibility(View.VISIBLE);
            mLayoutTopSubmenuSlider.setVisibility(View.GONE);
            setPitchMode(true);
        }
        else{
            hideEditSubmenu();
            setPitchMode(false);
        }
        setEditButtonHighlighted(mIsEditPadsMode);
    }

    private void setPitchMode(boolean isPitchMode){
        mIsPitchMode = isPitchMode;
        mBtnEditPitch.setIsSelected(mIsPitchMode);
        getPadsFragment().setPitchMode(mIsPitchMode);
        // Passing mBtnEditPitch as the exception clears only drag mode. This also stops the two
        // reset methods from calling each other in a loop.
        resetToggleTopSubmenuButtons(mBtnEditPitch);
        // Pitch editing switches off and resets the pads' loop modes.
        if(mIsPitchMode){
            getPadsFragment().setLoopModesOff();
            getPadsFragment().resetLoopModes();
        }
    }

    private void hideEditSubmenu(){
        mLayoutTopSubmenuEdit.setVisibility(View.GONE);
        mLayoutTopSubmenuSlider.setVisibility(View.VISIBLE);
    }

    private PadsFragment getPadsFragment(){
        // Looks up the pads fragment by its container id. Every caller assumes it is present.
        return ((PadsFragment) getFragmentManager().findFragmentById(R.id.fragmentPads));
    }

    private void resetToggleTopMenuButtons(ToggleTopMenuButton exceptButton){
        if(mBtnRecord != exceptButton){
            // While recording, the record button keeps its selection even when other toggles are
            // reset.
            if(!mIsRecordState) mBtnRecord.setIsSelected(false);
        }
        if(mBtnEditPads != exceptButton){
            mBtnEditPads.setIsSelected(false);
            // Besides deselecting, this hides the edit submenu and turns pitch off.
            setEditPadsMode(false);
            setEditButtonHighlighted(false);
        }
        if(mBtnLoop != exceptButton){
            mBtnLoop.setIsSelected(false);
            setLoopButtonHighlighted(false);
            // Also tells the pads fragment that loop mode is off, which the two lines above do
            // not.
            resetLoopMenuState();
        }
        if(mBtnFX != exceptButton){
            mBtnFX.setIsSelected(false);
        }
    }

    private void resetToggleTopSubmenuButtons(ToggleTopSubmenuButton exceptButton){
        if(mBtnEditPitch != exceptButton){
            mBtnEditPitch.setIsSelected(false);
            // This call also clears drag mode via setPitchMode. Drag is then cleared a second time
            // below.
            setPitchMode(false);
        }
        if(mBtnDragPads != exceptButton){
            mBtnDragPads.setIsSelected(false);
            getPadsFragment().setDragMode(false);
        }
    }

    View.OnTouchListener onTouchSlider = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            int touchX = (int)motionEvent.getX();
            int sliderW = v.getWidth(); //Устаналвиваем значение ширины слайдера соответственно размеру View
            int sliderDefaultWidth = getResources().getDimensionPixelSize(R.dimen.ldp_slider_default_width);
            // The gap on each side that centers the default-width indicator. Example: width 400,
            // default 40, gap 180.
            int middleGapWidth = (sliderW - sliderDefaultWidth) / 2;
            // Gravity is removed so that the margins alone place the indicator.
            mLayoutTopSubmenuSlider.setGravity(Gravity.NO_GRAVITY);
            LinearLayout.LayoutParams currentLayoutParams = (LinearLayout.LayoutParams) mTopMenuSliderIndicator.getLayoutParams();
            // The indicator is returned to its centered default on every event before the new
            // position is applied. On release without hold, this default stays and the indicator
            // re-centers.
            currentLayoutParams.setMargins(middleGapWidth, 0, middleGapWidth, 0); //Три строки - сбрасываем значения, которые были
            currentLayoutParams.width = sliderDefaultWidth;                       //у индикатора, если до этого сдвинули.
            // Right half maps to 0..1, left half maps to -0.5..0
            float pitchValue;
            // Example with sliderW 400: touchX 300 gives (300-200)/200 = 0.5. touchX 100 gives
            // (100/200)/2 - 0.5 = -0.25. touchX 200 takes the else branch and gives 0. Touches
            // outside 0..sliderW give values past these ranges.
            if(touchX > sliderW/2)
                pitchValue = ( (float)touchX - ((float)sliderW/2.0f) )/((float)sliderW/2.0f);
            else
                pitchValue = (((float)touchX/((float)sliderW/2.0f))) /2.0f - 0.5f;
            // While the finger is down or moving, the indicator stretches to the touch point and
            // the pitch follows it.
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction()== MotionEvent.ACTION_MOVE ){
                setSliderMargins(currentLayoutParams, touchX, sliderW, middleGapWidth, sliderDefaultWidth);
                mSoundPoolPadsPlayer.setGlobalPitch(pitchValue);
            }
            if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction()== MotionEvent.ACTION_UP){
                // With hold on, release keeps the last position and pitch. Without hold, pitch
                // snaps back to 0.
                if(mIsHoldModeOn){
                    setSliderMargins(currentLayoutParams, touchX, sliderW, middleGapWidth, sliderDefaultWidth);
                    mSoundPoolPadsPlayer.setGlobalPitch(pitchValue);
                }
                else{
                    mSoundPoolPadsPlayer.setGlobalPitch(0f);
                }
            }
            mTopMenuSliderIndicator.requestLayout();
            // Returns false, so the event is not reported as consumed.
            return false;
        }
    };

    View.OnClickListener onHoldButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Orange background marks hold on. Turning hold off also re-centers the indicator and
            // sets pitch to 0.
            mIsHoldModeOn = !mIsHoldModeOn;
            if(mIsHoldModeOn){
                mHoldButton.setBackgroundResource(R.drawable.button_orange_clickable_background);
            }
            else{
                mHoldButton.setBackgroundResource(R.drawable.button_grey_clickable_background);
                resetSlider();
                mSoundPoolPadsPlayer.setGlobalPitch(0f);
            }
        }
    };

    private void setEditButtonHighlighted(boolean isHighlighted){
        if(isHighlighted) mBtnEditPads.setImageResource(R.drawable.btn_edit_highlighted);
        else mBtnEditPads.setImageResource(R.drawable.btn_edit);
    }

    private void setLoopButtonHighlighted(boolean isHighlighted){
        if(isHighlighted) mBtnLoop.setImageResource(R.drawable.btn_loop_highlighted);
        else mBtnLoop.setImageResource(R.drawable.btn_loop);
    }

    private void setSliderMargins(LinearLayout.LayoutParams params, int touchX, int sliderW, int middleGapWidth, int sliderDefaultWidth){
        // The indicator stretches from the touch point to half a default width past the center.
        // Example: sliderW 400, default 40, gap 180, touchX 100 gives left margin 100, right
        // margin 180, width 120 (spanning 100..220). touchX 190 is within 20 of the center, so it
        // is clamped to 180, giving the default 40 width.
        if(touchX < sliderW/2){
            if(((sliderW/2) - touchX) < sliderDefaultWidth/2) touchX = (sliderW/2) - sliderDefaultWidth/2;
            params.setMargins(touchX, 0, middleGapWidth, 0);
            params.width = (sliderW/2) - touchX + sliderDefaultWidth/2;
        }
        else{
            // Mirror case. Example: touchX 300 gives left margin 180, right margin 100, width 120
            // (spanning 180..300). Touches within half a default width of the center are clamped
            // to 220.
            if((touchX - sliderW/2) < sliderDefaultWidth/2) touchX = (sliderW/2) + sliderDefaultWidth/2;
            params.setMargins(middleGapWidth, 0, sliderW - touchX, 0);
            params.width = touchX - (sliderW/2) + sliderDefaultWidth/2;
        }
    }

    public void resetSlider(){
        mLayoutTopSubmenuSlider.setGravity(Gravity.NO_GRAVITY);
        int sliderDefaultWidth = getResources().getDimensionPixelSize(R.dimen.ldp_slider_default_width);
        // Derives the gap from the container's width, not from a touched view's width as the touch
        // handler does.
        int middleGapWidth = (mLayoutTopSubmenuSlider.getWidth() - sliderDefaultWidth) / 2;
        LinearLayout.LayoutParams currentLayoutParams = (LinearLayout.LayoutParams) mTopMenuSliderIndicator.getLayoutParams();
        currentLayoutParams.setMargins(middleGapWidth, 0, middleGapWidth, 0); //Три строки - сбрасываем значения, которые были
        currentLayoutParams.width = sliderDefaultWidth;                       //у индикатора, если до этого сдвинули.
    }

    /**
     * Changes only the hold flag and its background. The slider position and pitch are left as
     * they are.
     */
    public void resetHoldButton(){
        mHoldButton.setBackgroundResource(R.drawable.button_grey_clickable_background);
        mIsHoldModeOn = false;
    }

    /**
     * Brings the bar back to scene A by switching only when B is current, so calling it twice is
     * harmless.
     */
    public void resetScene(){
        if(!mIsCurrentSceneA) switchScenes();
    }


    public void setDefaultTopMenuSliderHeight(){
        // Both submenu rows are set to the same height so that switching between edit and slider
        // does not change the bar height.
        mLayoutTopSubmenuEdit.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_subbuttons_height); //Высота
        mLayoutTopSubmenuSlider.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_subbuttons_height); //Высота
        mLayoutTopSubmenuSlider.requestLayout(); //ТОлько для того, чтобы сразу изменить layout
        mLayoutTopSubmenuEdit.requestLayout(); //То же
        resizeHoldButton(mLayoutTopSubmenuSlider.getLayoutParams().height);
    }

    public void addTopMenuSliderHeight(int desiredAddSize){
        // Adds to the current heights, so repeated calls accumulate. A negative value shrinks the
        // rows.
        mLayoutTopSubmenuEdit.getLayoutParams().height += desiredAddSize; //Высота
        mLayoutTopSubmenuSlider.getLayoutParams().height += desiredAddSize; //Высота
        mLayoutTopSubmenuSlider.requestLayout(); //ТОлько для того, чтобы сразу изменить layout
        mLayoutTopSubmenuEdit.requestLayout(); //То же
        resizeHoldButton(mLayoutTopSubmenuSlider.getLayoutParams().height);
    }

    public void resizeHoldButton(int containerHeight){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHoldButton.getLayoutParams();
        // Square side is the container height minus the vertical margin on both sides. Example:
        // height 60, margin 8, side 44.
        int size = containerHeight - getResources().getDimensionPixelSize(R.dimen.ldp_slider_vertical_margin) * 2;
        params.width = size;
        params.height = size;
        mLayoutTopSubmenuSlider.requestLayout();
    }
}
