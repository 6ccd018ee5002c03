/*
 * Shows a dialog with a title, a small message and one text field, and hands the typed text to
 * caller-supplied listeners. The constructor only finds the views and sets the two texts.
 * setDialogParams must run before the user acts, because it stores the three listeners and
 * attaches the button and keyboard handlers. On a save request, the input is first passed to the
 * validation listener and then to the save listener, and the dialog closes only when both return
 * true. Cancel closes it only when the don't-save listener returns true. Showing and dismissing
 * the dialog also opens and closes the soft keyboard on the text field.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.eventListeners.OnInputProvidedListener;
import com.calrozo.sellebex24base.views.dialogs.AbstractCustomDialog;

public class EnterTextDialog extends AbstractCustomDialog {

    private EditText mFileName;

    private TextView mButtonCancel;
    private TextView mButtonSave;
    private TextView mTitleText;
    private TextView mSmallTitleMessage;

    private OnBooleanClickListener mOnSaveClickListener;
    private OnBooleanClickListener mOnDontSaveClickListener;
    private OnInputProvidedListener mOnInputProvidedListener;

    public EnterTextDialog(View rootView,
                           final MainActivity mainActivity,
                           String titleText,
                           String smallMessageTitle) {
        super(rootView, mainActivity);

        final TextView buttonCancel = (TextView) rootView.findViewById(R.id.dialog_enter_text_cancel_button);
        final TextView buttonSave = (TextView) rootView.findViewById(R.id.dialog_enter_text_save_button);

        mButtonCancel = buttonCancel;
        mButtonSave = buttonSave;

        mFileName = (EditText) mRootView.findViewById(R.id.dialog_enter_text_edit_text);
        mTitleText = (TextView) mRootView.findViewById(R.id.dialog_enter_text_title);
        mSmallTitleMessage = (TextView) mRootView.findViewById(R.id.dialog_enter_text_message_small_title);

        mTitleText.setText(titleText);
        mSmallTitleMessage.setText(smallMessageTitle);
    }

    public void setEditorText(String editorText) {
        mFileName.setText(editorText);
    }

    /**
     * Replaces any listeners from an earlier call. Each stored listener is used without a null
     * check once a button is clicked, so callers must pass non-null listeners. The title passed
     * here overrides the one given to the constructor.
     */
    public void setDialogParams(
            OnBooleanClickListener onSaveClickListener,
            OnBooleanClickListener onDontSaveClickListener,
            OnInputProvidedListener onInputProvidedListener,
            String titleText) {
        mOnSaveClickListener = onSaveClickListener;
        mOnDontSaveClickListener = onDontSaveClickListener;
        mOnInputProvidedListener = onInputProvidedListener;

        mFileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Runs on a hardware Enter key-down, or on the keyboard's Done action when there
                // is no key event or it is a key-down. Ignoring key-up stops one press from saving
                // twice.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                        || (actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                    onSaveButtonClick.onClick(null);
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after the save attempt.
                return false;
            }
        });

        mButtonCancel.setOnClickListener(onCancelButtonClick);
        mButtonSave.setOnClickListener(onSaveButtonClick);

        mTitleText.setText(titleText);
    }

    @Override
    public boolean onReceiveMessage(boolean isSuccess) {
        return false;
    }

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
    public void show() {
        super.show();
        // The keyboard is requested only after the dialog is shown, so the text field is on screen
        // when it gets focus.
        showKeyboard(mFileName);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        hideKeyboard(mFileName);
    }

    View.OnClickListener onCancelButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnDontSaveClickListener.onClick()) {
                dismiss();
            }
        }
    };

    View.OnClickListener onSaveButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String input = mFileName.getText().toString();

            // Validation is checked first. If it returns false, the save listener is never called
            // and the dialog stays open.
            if (mOnInputProvidedListener.onInputIsReadyToValidate(input)) {
                if (mOnSaveClickListener.onClick(input)) {
                    dismiss();
                }
            }
        }
    };
}
