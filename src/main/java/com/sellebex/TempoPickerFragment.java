/*
 * Shows a tempo value with plus and minus buttons and keeps it between 10 and 200 BPM in steps of
 * 10. The value is read from the "BPM" key of the "prefs" SharedPreferences (120 if absent) when
 * the view is built. Every change, including that initial load, goes through setBPM, which writes
 * the value back and refreshes the label.
 */
package com.sellebex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrozo.sellebex24.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;

public class TempoPickerFragment extends Fragment {

	private static final int maxBPM = 200;
    private static final byte minBPM = 10;
    private static final byte BPMStep = 10;
	
	int BPM;
	View mainView;
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.tempo_picker, container, false);

		context = getActivity();
		
		BPM = context.getSharedPreferences("prefs", 0).getInt("BPM", 120);
		// setBPM looks up the label on mainView, so the inflate above must run before this call.
		setBPM();

		Button btnIncrBPM = (Button) mainView.findViewById(R.id.buttonTempoPlus);
    	btnIncrBPM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The top is clamped: a stored 195 becomes 200 rather than 205, and 200 stays 200.
				BPM = Math.min(maxBPM, BPM + BPMStep);
				setBPM();
			}
		});
        
        Button btnDecrBPM = (Button) mainView.findViewById(R.id.buttonTempoMinus);
    	btnDecrBPM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bottom is clamped: 10 stays 10, and a stored 15 becomes 10 rather than 5.
				BPM = Math.max(minBPM, BPM - BPMStep);
				setBPM();
			}
		});
		
		
		return mainView;
	}

	public void goToMain()
	{
		Intent openMainPadsActivity = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops the
		// activities above it, instead of stacking a new one.
		openMainPadsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(openMainPadsActivity);
	}

	private void setBPM()
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("BPM", BPM);
		// commit writes synchronously, so the stored tempo is saved before the label changes.
		prefsEditor.commit();
		
		TextView editTextBPM = (TextView)mainView.findViewById(R.id.editTextBPM);
		editTextBPM.setText(Integer.toString(BPM));
	}
	
}
