/*
 * Base for dialogs drawn inside the activity as a LinearLayout. Dismissing asks the activity's
 * panels worker to remove the current dialog from the main container and then runs onDestroy,
 * which drops the activity reference. Subclasses extend onDestroy to release their own views and
 * use the keyboard helpers while the activity is still held.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calrozo.sellebex24base.mainActivity.MainActivity;

public abstract class AbstractCustomDialog extends LinearLayout{

    protected MainActivity    mActivity;

    public AbstractCustomDialog (MainActivity activity){

        super(activity);
        mActivity = activity;
    }

    public boolean onBackPressed(){
        dismiss();
        return true;
    }

    public abstract boolean onReceiveMessage(boolean receivedSuccessfully);
    public void onError(String... args){}
    public void show(){}

    public void dismiss(){

        mActivity.getPanelsWorker().dismissCurrentDialog(mActivity.getMainContainer());
        // onDestroy runs last, so mActivity is null afterwards; hideKeyboard and showKeyboard must
        // be called before this point.
        onDestroy();
    }

    public void onDestroy(){
        mActivity = null;
    }

    protected void hideKeyboard(EditText editText){
        ((InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    protected void showKeyboard(EditText editText){
        editText.requestFocus();
        ((InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }
}
