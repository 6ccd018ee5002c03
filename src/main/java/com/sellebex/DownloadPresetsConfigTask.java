/*
 * Downloads a presets config file on a background thread, stores it in the app's files directory
 * and, when the new-presets count from Tools changes, sends a local "new-presets-updated"
 * broadcast carrying the new count. The response body goes to a temporary file first; the old file
 * is then deleted and the temporary file renamed over it. On a non-200 status the content is
 * closed, and network or I/O errors are only logged.
 */
package com.sellebex;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadPresetsConfigTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Supplies the files directory and the local broadcast manager.
	 */
	private Context context;
	
	public DownloadPresetsConfigTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet;
		try {
			httpGet = new HttpGet(
			"https://203.0.113.10/presets/android/presets_config.txt");
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				// Writing to a separate temporary file keeps the existing config intact if the
				// download fails midway.
				File file = new File(context.getFilesDir()+"/presets_config_tmp");
				FileOutputStream fout = new FileOutputStream(file);
				response.getEntity().writeTo(fout);
				fout.close();
				
				File oldFile = new File(context.getFilesDir()+"/presets_config");
				if (oldFile.exists()){
					oldFile.delete();
				}
				
				file.renameTo(oldFile);
				
				int newPresetsOldValue = Tools.getNewPresetsAmount(context);
				int newPresetsNewValue = Tools.calculateNewPresetsAmount(context);
				
				if(newPresetsNewValue != newPresetsOldValue){
					Intent intent = new Intent("new-presets-updated");
					intent.putExtra("newPresets", newPresetsNewValue);
			        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
				
			} else {
				// Closing the unread content lets the client release the connection.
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
