/*
 * Fetches a JSON document of ad network priorities on a background thread and stores the admob,
 * revmob and inmobi values as ints in the prefs shared preferences. A key that is missing or not
 * an int is stored as 0. A body that is not a JSON object stores nothing, and network failures are
 * only logged. The task has no onPostExecute, so the new values are seen only when preferences are
 * read later.
 */
package com.sellebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAdsPriorityTask extends AsyncTask<Void, Void, Void> {
	Context context;
	
	public DownloadAdsPriorityTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet;
		try {
			httpGet = new HttpGet(
			"https://docs.google.com/uc?export=download&id=0B5CqNyhdNDurazZMZi1Cbld3MGc");
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			// Only a status 200 body is read; for any other status, the response content stream is
			// just closed.
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				// The whole body is buffered in memory, and toString decodes it with the platform
				// default charset.
				response.getEntity().writeTo(result);
				
				try {
					JSONObject adsPriorities = new JSONObject(result.toString());
					SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
					Editor prefsEditor = prefs.edit();
					int priority_admob;
					// Each key is read on its own, so one bad value falls back to 0 without losing
					// the other two.
					try {
						priority_admob = adsPriorities.getInt("admob");
					} catch (JSONException e) {
						priority_admob = 0;
					}
					
					int priority_revmob;
					try {
						priority_revmob = adsPriorities.getInt("revmob");
					} catch (JSONException e) {
						priority_revmob = 0;
					}
					
					int priority_inmobi;
					try {
						priority_inmobi = adsPriorities.getInt("inmobi");
					} catch (JSONException e) {
						priority_inmobi = 0;
					}

					prefsEditor.putInt("priority_admob", priority_admob);
					prefsEditor.putInt("priority_revmob", priority_revmob);
					prefsEditor.putInt("priority_inmobi", priority_inmobi);
					
					// commit writes all three keys together and synchronously, which is acceptable
					// on this background thread.
					prefsEditor.commit();
				} catch (JSONException e) {}
				result.close();
			} else {
				response.getEntity().getContent().close();
			}
		} catch (ClientProtocolException e) {
			Log.e("DRUM Pads 24", "ClientProtocolException while downloading presets config");
		} catch (IOException e) {
			Log.e("DRUM Pads 24", "IOException while downloading presets config");
		}		
		
		return null;
	}	
}
