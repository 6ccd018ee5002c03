/*
 * Hosts a full-screen step editor for one pad: four patterns of sixteen on/off steps, a pattern
 * switcher, a tempo control and a done button. initView inflates the layout and wires every
 * control; setSoundPoolPadsPlayerInsatnce must also be called before any touch, setActivePattern
 * or manualLayout, because those use the player and the views those two calls set. Each step
 * toggle and each pattern switch updates mPatterns, redraws the PatternView, and sends the
 * selected row to the player's sequencer for slot getRelatedPadNumber()-1. Tempo buttons write the
 * preset BPM directly, clamped to 20..250, and a Handler-driven repeater keeps stepping it while a
 * button is long-pressed.
 */
package com.calrozo.sellebex24base.padsViews;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.UiElementsFactory;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class PatternEditorView extends LinearLayout {

    /**
     * Set by initView and cleared by recycle; ButtonTouchRepeater stops as soon as this is null or
     * the activity is finishing.
     */
    private MainActivity mActivity;
    private View mFragmentView;

    //parts and controls from full screen layout
    private PatternView mViewPattern;
    private TextView mTvCurrentPattern, mBtnClosePatternEditor;

    // Patterns
    private int
            mCurrentPattern = 0;
    /**
     * Row is the pattern number 0..3 and column the step 0..15; setPatterns replaces the whole
     * array, so a caller must pass the same 4x16 shape or the indexing in this class goes out of
     * range.
     */
    private boolean [][] mPatterns = new boolean[4][16];
    /**
     * One-based pad number; every sequencer call subtracts one, so pad 1 writes sample slot 0.
     */
    private int mRelatedPadNumber = 1;
    private SoundPoolPadsPlayer mSoundPoolPadsPlayer;
    /**
     * Kept so the full-size layout can apply it again after it replaces the done button's
     * background.
     */
    private int mDoneButtonTextColor = 0;

    /**
     * Bound to the thread that builds the view; it runs the tempo repeaters on that same thread.
     */
    private Handler mRepeatUpdateHandler = new Handler();

    /**
     * Set by a long press and cleared on ACTION_UP or ACTION_CANCEL; ButtonTouchRepeater keeps
     * reposting itself while either flag is true.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    // Runnable to set in "Done" button to return back from Pattern Editor UI elements
    Runnable mClosePatternEditorRunnable = null;

    public PatternEditorView(Context context) {
        super(context);
    }

    public PatternEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatternEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PatternEditorView(Context context, AttributeSet attrs, int defStyle,
                             int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The runnable is run on each done-button click; while it is null the click does nothing.
     */
    public void setClosePatternEditonRunnable(Runnable runnable){
        mClosePatternEditorRunnable = runnable;
    }
    //---------------------------------


    //---------------------------------
    // full screen view pattern layout
    private boolean mIsViewCurrentPatternConfigured = false; // prevent new layout if there is no need
    public boolean getIsViewCurrentPatternConfigured(){
        return mIsViewCurrentPatternConfigured;
    }
    public void setIsViewCurrentPatternConfigured(boolean value){
        mIsViewCurrentPatternConfigured = value;
    }
    /**
     * Stores the color for the later full-size layout and applies it at once only when the layout
     * is already inflated.
     */
    public void setDoneButtonColor(int color){
        mDoneButtonTextColor = color;
        if(mFragmentView != null) {
            TextView tvDoneButton = (TextView) mFragmentView.findViewById(R.id.pattern_editor_button_done);
            tvDoneButton.setTextColor(mDoneButtonTextColor);
        }
    }


    private View.OnClickListener onPrevPatternClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCurrentPattern--;
            // Wraps below the first pattern: from 0 the decrement gives -1, which becomes 3.
            mCurrentPattern = mCurrentPattern == -1 ? 3 : mCurrentPattern;
            setActivePattern(mCurrentPattern);
        }
    };


    private View.OnClickListener onNextPatternClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // switch active pattern
            mCurrentPattern++;
            // Wraps past the last pattern: from 3 the increment gives 4, which becomes 0.
            mCurrentPattern = mCurrentPattern == 4 ? 0 : mCurrentPattern;
            setActivePattern(mCurrentPattern);
        }
    };


    /**
     * One listener serves all sixteen point views; the view's tag tells it which step was touched.
     */
    public View.OnTouchListener onPointTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Animation anim;
            // Tags run "point1".."point16", so "point7" gives step index 6.
            int pointNumber =
                    Integer.parseInt(
                            v.getTag().toString().replace("point",""))-1;
            // Shrinks the point to 90% around its center as press feedback; the animation is built
            // on every event but only started on ACTION_DOWN.
            anim = new ScaleAnimation(1f,
                    0.90f, 1f, 0.90f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setDuration(
                    mActivity.getResources().getInteger(R.integer.ldp_pattern_point_click_duration));

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.startAnimation(anim);
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_UP:
                    // The step toggles on release, not on press, so a cancelled gesture leaves the
                    // pattern unchanged.
                    mPatterns[mCurrentPattern][pointNumber] = !mPatterns[mCurrentPattern][pointNumber];

                    //update drawable id state
                    mViewPattern.setPointStateAtIndex(mPatterns[mCurrentPattern][pointNumber],
                            pointNumber);

                    // The whole current row is sent so the sequencer plays the toggled step from
                    // the next pass.
                    mSoundPoolPadsPlayer.getSequencerData()
                                    .setSampleSequence(getRelatedPadNumber()-1,mPatterns[mCurrentPattern]);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    break;

                case MotionEvent.ACTION_CANCEL:

                    break;
            }

            // Returning true claims the gesture; without it the view would not receive the
            // ACTION_UP that does the toggle.
            return true;
        }
    };


    /**
     * Reads the preset BPM, adds one, clamps at 250, writes it back and returns the stored value
     * for display; 250 stays 250.
     */
    private int incrementBpm(){
        int bpmValue = mSoundPoolPadsPlayer.getPresetConfig().getBpm();
        bpmValue++;
        if (bpmValue>250)
            bpmValue = 250;

        mSoundPoolPadsPlayer.getPresetConfig().setBpm(bpmValue);
        return bpmValue;
    }

    /**
     * Same as incrementBpm but subtracts one with a floor of 20; 20 stays 20.
     */
    private int decrementBpm(){
        int bpmValue = mSoundPoolPadsPlayer.getPresetConfig().getBpm();
        bpmValue--;
        if (bpmValue<20)
            bpmValue = 20;

        mSoundPoolPadsPlayer.getPresetConfig().setBpm(bpmValue);
        return bpmValue;
    }


    public void initView(final MainActivity activity){
        mActivity = activity;
        // Inflating with this as root attaches the layout's children to this view, so
        // mFragmentView is this view and every later lookup searches those children.
        mFragmentView = inflate(getContext(), R.layout.fragment_pattern_editor, this);

        //---------------------------------
        // full screen view pattern layout
        mViewPattern = (PatternView) (mFragmentView.findViewById(R.id.viewPatternFullScreen));
        // A point whose tag is not found is skipped and stays inert.
        for(int i = 0; i < 16; i++){
            PatternView pattern = mViewPattern;
            View point = pattern.findViewWithTag("point" + (i+1));
            if (point != null){
                point.setOnTouchListener(onPointTouchListener);
            }
        }

        ImageButton btnPrevPattern = (ImageButton)(mFragmentView.findViewById(R.id.btnPrevPattern));
        ImageButton btnNextPattern = (ImageButton)(mFragmentView.findViewById(R.id.btnNextPattern));
        btnPrevPattern.setOnClickListener(onPrevPatternClickListener);
        btnNextPattern.setOnClickListener(onNextPatternClickListener);

        mTvCurrentPattern = (TextView) mFragmentView.findViewById(R.id.tvCurrentPattern);

        mBtnClosePatternEditor = (TextView)
                mFragmentView.findViewById(R.id.pattern_editor_button_done);

        mBtnClosePatternEditor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mClosePatternEditorRunnable != null){
                    mClosePatternEditorRunnable.run();
                }
            }
        });

        final ImageButton btnDecrementTempo =
                (ImageButton)mFragmentView.findViewById(R.id.btnDecrementTempo);
        final ImageButton btnIncrementTempo =
                (ImageButton)mFragmentView.findViewById(R.id.btnIncrementTempo);
        final TextView tvTempo = (TextView) mFragmentView.findViewById(R.id.tvTempo);

        // A press steps the tempo once on ACTION_DOWN, and release or cancel ends any auto-repeat;
        // returning false leaves the event to the button, so its long-click listener can still
        // fire.
        btnDecrementTempo.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int tempo = decrementBpm();
                    tvTempo.setText(tempo + "");
                }
                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) ) {
                    mAutoDecrement = false;
                }
                return false;
            }
        });

        btnIncrementTempo.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int tempo = incrementBpm();
                    tvTempo.setText(tempo + "");
                }
                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) ) {
                    mAutoIncrement = false;
                }
                return false;
            }
        });

        // A long press turns on auto-repeat and posts the first repeater; the touch listener above
        // turns it off again on release.
        btnIncrementTempo.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mAutoIncrement = true;
                mRepeatUpdateHandler.post( new ButtonTouchRepeater(tvTempo) );
                return false;
            }
        });

        btnDecrementTempo.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                mAutoDecrement = true;
                mRepeatUpdateHandler.post( new ButtonTouchRepeater(tvTempo) );
                return false;
            }
        });

        // Reads the BPM from the activity's player rather than mSoundPoolPadsPlayer, so the label
        // is filled even if that field is not yet set.
        int currentBpm = activity.getSoundPoolPadsPlayer().getPresetConfig().getBpm();
        tvTempo.setText(currentBpm+"");
    }


    public int getRelatedPadNumber() {
        return mRelatedPadNumber;
    }

    public void setRelatedPadNumber(int value) {
        this.mRelatedPadNumber = value;
    }

    /**
     * Returns the live array, so changes made by the caller show up in the editor.
     */
    public boolean [][] getPatterns(){
        return mPatterns;
    }

    public void setPatterns(boolean [][] patterns){
         mPatterns = patterns;
    }

    public int getActivePattern(){
        return mCurrentPattern;
    }

    public void setSoundPoolPadsPlayerInsatnce(SoundPoolPadsPlayer player){
        mSoundPoolPadsPlayer = player;
    }

    /**
     * Expects 0..3; updates the tab, the points and the label, then sends the chosen row to the
     * sequencer so switching patterns also changes what plays. The label is one-based: index 2
     * shows the pattern string followed by 3.
     */
    public void setActivePattern(int currentPattern){
        //update view state
        mCurrentPattern = currentPattern;
        mViewPattern.setActiveTabAtIndex(mCurrentPattern);
        mViewPattern.updatePointsWithPattern(mPatterns[mCurrentPattern]);
        mTvCurrentPattern.setText(this.getResources().getString(R.string.pattern)+
                " "+
                (mCurrentPattern+1));

        //update sound player state
        mSoundPoolPadsPlayer.getSequencerData().setSampleSequence(
                getRelatedPadNumber()-1, mPatterns[mCurrentPattern]);
    }

    /**
     * Runs the full-size layout only once; setIsViewCurrentPatternConfigured(false) makes the next
     * call lay it out again.
     */
    public void manualLayout(){
        if(!mIsViewCurrentPatternConfigured){
            setLayoutViewPatternEditorInFullSize();
        }
    }



    /**
     * Once the activity is cleared, any pending ButtonTouchRepeater returns at its next run
     * without reposting.
     */
    public void recycle(){
        mActivity = null;
    }

    /**
     * Each run steps the tempo once if a flag is set and posts a new repeater after
     * Constants.LDP_TOUCH_REPEAT_DELAY; increment wins if both flags are set, and when neither is
     * set it only refreshes the label, which ends the chain.
     */
    class ButtonTouchRepeater implements Runnable {
        TextView tvTempo;
        public ButtonTouchRepeater(TextView tv){
            tvTempo = tv;
        }
        public void run() {
            if(mActivity == null || mActivity.isFinishing()) return;
            if(mSoundPoolPadsPlayer == null) return;

            if(mAutoIncrement){
                incrementBpm();
                mRepeatUpdateHandler.postDelayed(
                        new ButtonTouchRepeater(tvTempo), Constants.LDP_TOUCH_REPEAT_DELAY );
            } else if( mAutoDecrement ){
                decrementBpm();
                mRepeatUpdateHandler.postDelayed(
                        new ButtonTouchRepeater(tvTempo), Constants.LDP_TOUCH_REPEAT_DELAY );
            }
            // The label is read back from the preset, so it shows the clamped value, for example
            // 250 after an attempt to go past it.
            int currentBpm = mSoundPoolPadsPlayer.getPresetConfig().getBpm();
            tvTempo.setText(currentBpm+"");
        }
    }


    /**
     * Sizes the pattern grid from the screen width: in portrait the height is 1.2 times the width
     * and the frame padding 20% of the width. For a 1080 px wide screen that gives height 1296 and
     * padding 216, so the grid is 648 x 864 with a 216 px left margin.
     */
    private void setLayoutViewPatternEditorInFullSize(){
        if (mFragmentView == null){
            MiscUtils.log(
                    "Error: setLayoutViewPatternEditorInFullSize was called when view is null",
                    true);
        }

        PatternView view = (PatternView) mFragmentView.findViewById(R.id.viewPatternFullScreen);

        //calculate sizes
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = (int) (width * 1.2);
        int framePadding = (int) (width * 0.2);

        TextView layoutEditor = (TextView) mFragmentView.findViewById(R.id.pattern_editor_button_done);
        float cornerRadius = getResources().getDimensionPixelSize(R.dimen.ldp_rounded_button_corner_radius);
        int layoutEditorColor = getResources().getColor(R.color.ldp_white_alpha2);
        if(Build.VERSION.SDK_INT >=16 )
            layoutEditor.setBackground(
                    UiElementsFactory.getRoundedButtonBackground(
                            layoutEditorColor,cornerRadius));
        else
            layoutEditor.setBackgroundDrawable(
                    UiElementsFactory.getRoundedButtonBackground(
                            layoutEditorColor, cornerRadius));

        layoutEditor.setTextColor(mDoneButtonTextColor);


        // In landscape the screen height is used and the padding becomes 20% of it; on 1920 x 1080
        // that gives height 1080 and padding 216, so the grid is 1488 x 648.
        if((width > getResources().getDisplayMetrics().heightPixels)){
            //landscape orientation
            height = getResources().getDisplayMetrics().heightPixels;
            framePadding = (int) (height * 0.2);
        }
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.setMargins(framePadding, 0, 0, 0);
        params.width = width - framePadding*2;
        params.height = height - framePadding*2;
        view.setLayoutParams(params);
        view.requestLayout();
        // requestLayout only schedules a pass, so getWidth here can still report the previous
        // size.
        Log.i("DP24", "mViewPattern.getWidth() = " + view.getWidth());
        // Point and tab margins are computed from the full width and height, not from the reduced
        // grid size set above.
        view.layoutPatternPointViews(width, height);
        view.layoutPatternTabViews(width, height, true);
        // Marks the layout done so manualLayout skips it on later calls.
        mIsViewCurrentPatternConfigured = true;
     }

    //-----------------------------
    // Highlight control
    // ----------------------------
    public void highlightCurrentPoint(int pointNumber){
        // Forwards the playing step index to the grid; the grid's returned step state is not used
        // here.
        mViewPattern.highlightCurrentPoint(pointNumber);
    }

}
