/*
 * Text entry dialog with a title, a small title, an edit field and Cancel and Save buttons, looked
 * up in a root view supplied by the caller. setDialogParams must be called after construction to
 * wire both buttons and the keyboard action. Save passes the entered text first to the input
 * listener for validation and then to the save listener, and dismisses only when both return true.
 * Cancel dismisses only when the don't-save listener returns true. Showing opens the soft keyboard
 * on the field and dismissing hides it.
 */
package com.calrozo.sellebex24base.projectsEditor;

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
    private OnBooleanClickListener mOnSaveClickListener;
    private OnBooleanClickListener mOnDontSaveClickListener;
    private OnInputProvidedListener mOnInputProvidedListener;
    private TextView mTitleText;
    private TextView mSmallTitleMessage;

    public EnterTextDialog(View rootView, MainActivity mainActivity, String title, String smallTitle) {
        super(rootView, mainActivity);

        TextView btnCancel = (TextView) rootView.findViewById(R.id.dialog_enter_text_cancel_button);
        TextView btnSave = (TextView) rootView.findViewById(R.id.dialog_enter_text_save_button);

        mButtonCancel = btnCancel;
        mButtonSave = btnSave;

        mFileName = (EditText) mRootView.findViewById(R.id.dialog_enter_text_edit_text);
        mTitleText = (TextView) mRootView.findViewById(R.id.dialog_enter_text_title);
        mSmallTitleMessage = (TextView) mRootView.findViewById(R.id.dialog_enter_text_message_small_title);

        mTitleText.setText(title);
        mSmallTitleMessage.setText(smallTitle);
    }

    @Override
    public boolean onReceiveMessage(boolean showOrHide) {
        return false;
    }

    @Override
    public void show() {
        super.show();
        showKeyboard(mFileName);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        hideKeyboard(mFileName);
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

    public void setDialogParams(
            OnBooleanClickListener onSaveClickListener,
            OnBooleanClickListener onDontSaveClickListener,
            OnInputProvidedListener onInputProvidedListener)
    {
        mOnSaveClickListener = onSaveClickListener;
        mOnDontSaveClickListener = onDontSaveClickListener;
        mOnInputProvidedListener = onInputProvidedListener;

        // An Enter key press or the keyboard's Done action runs the same path as the Save button.
        // Returning false lets the editor's default handling run as well.
        mFileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        || (i == EditorInfo.IME_ACTION_DONE)) {
                    onSaveButtonClick.onClick(null);
                }

                return false;
            }
        });

        mButtonCancel.setOnClickListener(onCancelButtonClick);
        mButtonSave.setOnClickListener(onSaveButtonClick);
    }

    View.OnClickListener onCancelButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnDontSaveClickListener.onClick())
            {
                dismiss();
            }
        }
    };

    View.OnClickListener onSaveButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String filename = mFileName.getText().toString();

            // Validation comes first; if it fails, the save listener is not called and the dialog
            // stays open.
            if (mOnInputProvidedListener.onInputIsReadyToValidate(filename))
            {
                if (mOnSaveClickListener.onClick(filename))
                {
                    dismiss();
                }
            }
        }
    };

    /**
     * Pre-fills the field; call it after construction, since onDestroy nulls the field.
     */
    public void setEditorText(String text) {
        mFileName.setText(text);
    }
}
