/*
 * Generic message popup driven by intent extras: header and message text, optional button labels,
 * an optional cancel button and an optional clarification line. The OK button finishes with
 * RESULT_OK and cancel finishes with RESULT_CANCELED.
 */
package com.sellebex;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.calrozo.sellebex24.R;

public class PopupMessage extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Extras are required, because every field is read from this bundle.
		Bundle b = getIntent().getExtras();
		
		setContentView(R.layout.popup_message);
		
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics()); 
		
		this.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		
		TextView header = (TextView) findViewById(R.id.header);
		header.setText(b.getString("header"));
		
		TextView message = (TextView) findViewById(R.id.message);
		message.setText(b.getString("message"));
		
		String okButtonText = b.getString("okButtonText");
		if (okButtonText != null){
			TextView ok = (TextView) findViewById(R.id.buttonOK);
			ok.setText(okButtonText);
		}
		
		String cancelText = b.getString("cancelButtonText");
		if (cancelText != null){
			TextView cancel = (TextView) findViewById(R.id.buttonCancel);
			cancel.setText(cancelText);
		}
		
		// Unless showCancelButton is true, the cancel button is removed rather than hidden, so any
		// label set above is discarded and the button takes no space.
		if (!b.getBoolean("showCancelButton", false)){
			View cancel = findViewById(R.id.buttonCancel);
			((ViewGroup)cancel.getParent()).removeView(cancel);
		}
		
		String clarifictionMessage = b.getString("clarificationMessage");
		TextView clarefictionMessageTW = (TextView) findViewById(R.id.clarificationMessage);
		// A missing clarification removes its view, so it takes no space.
		if (clarifictionMessage == null){
			((ViewGroup) clarefictionMessageTW.getParent()).removeView(clarefictionMessageTW);
		}
		else{
			clarefictionMessageTW.setText(clarifictionMessage);
		}
	}
	
	public void okPressed(View view){
		setResult(RESULT_OK);
		finish();
	}
	
	public void cancelPressed(View view){
		setResult(RESULT_CANCELED);
		finish();
	}
}
