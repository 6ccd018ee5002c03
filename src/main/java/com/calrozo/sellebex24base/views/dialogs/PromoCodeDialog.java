/*
 * Lets the user type a promo code and passes it to the activity, with a progress bar shown while
 * the result is pending. Enter hands the text to mActivity.applyPromoCode and swaps the Enter
 * button for the progress bar. onReceiveMessage then dismisses the dialog on success, or restores
 * the button on failure so the user can try again. The keyboard is raised at construction and
 * hidden in dismiss, so Cancel and a successful result both close it.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class PromoCodeDialog extends AbstractCustomDialog{

    EditText mPromoText;
    ProgressBar mProgressBar;
    TextView mButtonEnter;

    public PromoCodeDialog(MainActivity activity) {
        super(activity);

        inflate(activity, R.layout.dialog_enter_promo_code, this);

        TextView buttonCancel = (TextView)findViewById(R.id.dialog_enter_promo_code_button_cancel);
        mButtonEnter = (TextView)findViewById(R.id.dialog_enter_promo_code_button_enter);

        buttonCancel.setOnClickListener(onCancelButtonClick);
        mButtonEnter.setOnClickListener(onEnterButtonClick);

        mProgressBar = (ProgressBar) findViewById(R.id.dialog_enter_promo_code_progress_bar);

        mPromoText = (EditText)findViewById(R.id.dialog_promo_code_edit_text);
        mPromoText.setTypeface(CachedTypeface.GetCachedTypeface(activity));

        // The field starts empty and gets the keyboard at once, so the user can type without
        // tapping it first.
        mPromoText.setText("");
        showKeyboard(mPromoText);

        mButtonEnter.setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);

        View container = findViewById(R.id.dialog_container_enter_promo_code);
        container.setVisibility(VISIBLE);
    }

    View.OnClickListener onCancelButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    View.OnClickListener onEnterButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The text goes out exactly as typed, including an empty string, since nothing is
            // checked here.
            mActivity.applyPromoCode(mPromoText.getText().toString());

            // Hiding Enter while the request runs stops a second tap from sending the code again
            // before onReceiveMessage brings the button back.
            mButtonEnter.setVisibility(GONE);
            mProgressBar.setVisibility(VISIBLE);
        }
    };

    @Override
    public boolean onReceiveMessage(boolean success) {
        if(success) {
            dismiss();
        }else{
            mButtonEnter.setVisibility(VISIBLE);
            mProgressBar.setVisibility(GONE);
        }

        // Returns true for both outcomes.
        return true;
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before the superclass dismisses the dialog.
        hideKeyboard(mPromoText);
        super.dismiss();
    }
}
