/*
 * Shows a title and a message in a dialog built from dialog_message, closed by its OK button. The
 * caller creates it with the activity, fills it through setMessage and then calls show; OK just
 * calls dismiss. onDestroy clears both text view references, so setMessage only works before that
 * point.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.view.View;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;

public class MessageDialog extends AbstractCustomDialog{

    TextView mTitleView;
    TextView mMessageView;

    public MessageDialog(MainActivity activity) {
        super(activity);
        inflate(activity, R.layout.dialog_message, this);

        TextView buttonOk = (TextView)findViewById(R.id.dialog_message_button_ok);
        buttonOk.setOnClickListener(onOkButtonClick);

        mTitleView = (TextView)findViewById(R.id.dialog_message_title_view);
        mMessageView = (TextView)findViewById(R.id.dialog_message_text_view);

        // The container is made visible in code, so the layout's own visibility for it does not
        // decide whether the message shows.
        findViewById(R.id.dialog_container_message).setVisibility(VISIBLE);
    }

    public void setMessage(String title, String message)
    {
        mMessageView.setText(message);
        mTitleView.setText(title);
    }

    View.OnClickListener onOkButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMessageView = null;
        mTitleView = null;
    }

    @Override
    public boolean onReceiveMessage(boolean success) {
        return false;
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
