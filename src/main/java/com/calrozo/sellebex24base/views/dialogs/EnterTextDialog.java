/*
 * Text entry dialog with a title, a small message, an edit field opened with the keyboard shown,
 * and cancel and save buttons. setDialogParams must be called before the buttons are used, because
 * it installs the listeners that the click handlers call without null checks. Save and the
 * keyboard's Enter or Done action both validate the text and then call the save listener. A true
 * result from a listener is what closes the dialog.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class EnterTextDialog extends AbstractCustomDialog{

    private Button mButtonCancel;
    private Button mButtonSave;
    private EditText mFileName;
    private TextView mTitleText;
    private TextView mSmallTitleMessage;
    private OnBooleanClickListener mOnSaveClickListener;
    private OnBooleanClickListener mOnDontSaveClickListener;
    private OnInputProvidedListener mOnInputProvidedListener;


    View.OnClickListener    onCancelButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String fileName = mFileName.getText().toString();
            // The text is passed on without validation, and the dialog stays open unless the
            // listener returns true.
            if(mOnDontSaveClickListener.onClick(fileName)){
                dismiss();
            }
        }
    };

    View.OnClickListener    onSaveButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String fileName = mFileName.getText().toString();

            // If validation fails, the dialog stays open and the save listener is not called.
            if(!mOnInputProvidedListener.onInputIsReadyToValidate(fileName)){
                return;
            }

            if(mOnSaveClickListener.onClick(fileName)){
                dismiss();
            }
        }
    };

    public EnterTextDialog(MainActivity activity, String menuItemToChange, String title) {
        super(activity);

        inflate(activity, R.layout.dialog_enter_text, this);
        Button cancelButton = (Button) findViewById(R.id.dialog_enter_text_cancel_button);
        Button saveButton = (Button) findViewById(R.id.dialog_enter_text_save_button);

        mButtonCancel = cancelButton;
        mButtonSave   = saveButton;
        mFileName = (EditText)findViewById(R.id.dialog_enter_text_edit_text);
        mFileName.setTypeface(CachedTypeface.GetCachedTypeface(activity));
        mTitleText = (TextView)findViewById(R.id.dialog_enter_text_title);
        mSmallTitleMessage = (TextView)findViewById(R.id.dialog_enter_text_message_small_title);
        // The title shows menuItemToChange here; setDialogParams later replaces it with its own
        // title argument.
        mTitleText.setText(menuItemToChange);
        mSmallTitleMessage.setText(title);

        showKeyboard(mFileName);
        findViewById(R.id.dialog_container_enter_text_generic).setVisibility(VISIBLE);

    }

    public void setEditorText(String text){
        mFileName.setText(text);
    }

    public void setDialogParams(OnBooleanClickListener onSaveListener,
                                OnBooleanClickListener onDontSaveListener,
                                OnInputProvidedListener onInputProvidedListener, String title){
        mOnSaveClickListener = onSaveListener;
        mOnDontSaveClickListener = onDontSaveListener;
        mOnInputProvidedListener = onInputProvidedListener;

        mFileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Either an Enter key event or the IME Done action runs the save path. Passing a
                // null view works because the handler ignores its argument.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))||
                        (actionId==EditorInfo.IME_ACTION_DONE)) {
                    onSaveButtonClick.onClick(null);
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        mButtonCancel.setOnClickListener(onCancelButtonClick);
        mButtonSave.setOnClickListener(onSaveButtonClick);

        mTitleText.setText(title);
    }

    /**
     * Runs from super.dismiss after hideKeyboard has run, so the field is still set when the
     * keyboard is hidden.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        mFileName = null;
        mTitleText = null;
        mSmallTitleMessage = null;
        mButtonCancel = null;
        mButtonSave = null;
    }

    @Override
    public void dismiss() {
        // Must come before super.dismiss, which ends in onDestroy clearing mActivity and
        // mFileName, both of which hideKeyboard needs.
        hideKeyboard(mFileName);
        super.dismiss();
    }

    @Override
    public boolean onReceiveMessage(boolean receivedSuccessfully) {
        return false;
    }
}
