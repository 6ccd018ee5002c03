/*
 * Downloads a zipped preset from the first of several links that works, unpacks it into a save
 * folder, and then hands control back to the main screen. doInBackground drives the work: it calls
 * downloadPreset for each link, then extracts the entries, reporting through publishProgress to
 * onProgressUpdate on the UI thread. A marker file, preset_need_to_extract, is created on the UI
 * side when extraction starts. It lets a later run skip the download and unpack the kept
 * preset.zip again. onPostExecute reads the shared success flag to choose between launching
 * MainActivity and finishing with a toast, while onCancelled removes partial files.
 */
package com.sellebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PresetDownloaderTask extends AsyncTask<Void, Integer, Void> {

	// instance variables
	private String presetVersion;
	private String presetId;
	private String[] fileLinks;
	private File saveDir;
	private File saveFile;
	/**
	 * Starts true and is cleared only when no link downloads or when extraction throws;
	 * onPostExecute reads it after the background work ends.
	 */
	private boolean downloadedSuccesfully;
	private Activity activity;
	private InputStream input;
	/**
	 * Kept as a field so onCancelled can flush and close a download stream left open by a
	 * cancelled run.
	 */
	private OutputStream output;
	private ProgressBar progressBar;
	private TextView percent;
	private TextView label;
	PresetDownloaderTask downloaderTask;

	public PresetDownloaderTask(Activity activity, String[] fileLinks, File saveDir, String presetId,
	                            String presetVersion, ProgressBar progressBar, TextView percent, TextView label) {
		super();
		downloadedSuccesfully = true;
		this.fileLinks = fileLinks;
		this.saveDir = saveDir;
		this.presetVersion = presetVersion;
		this.activity = activity;
		this.downloaderTask = this;
		this.presetId = presetId;
		this.progressBar = progressBar;
		this.percent = percent;
		this.label = label;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		boolean presetDownloaded = false;
		saveFile = new File(saveDir.getAbsolutePath() + "/preset.zip");

		// recovering mechanism
		File extractNeeded = new File(saveDir.getAbsolutePath() + "/"
		                              + "preset_need_to_extract");
		// The download is skipped only when both the marker and preset.zip exist, meaning an
		// earlier run finished downloading but not extracting; otherwise any stale marker is
		// removed and links are tried in order until one returns true.
		if (!extractNeeded.exists() || (saveFile != null && !saveFile.exists())) {
			extractNeeded.delete();
			for (int i = 0; i < fileLinks.length; i++) {
				presetDownloaded = downloadPreset(fileLinks[i]);
				if (isCancelled()) {
					return null;
				}
				if (presetDownloaded) {
					break;
				}
			}
			if (!presetDownloaded) {
				// no link could be downloaded
				downloadedSuccesfully = false;
				return null;
			}
		}
		// start unpacking
		this.publishProgress(-1);
		try {
			InputStream is = new FileInputStream(saveFile);
			ZipInputStream zis = new ZipInputStream(
					new BufferedInputStream(is));
			ZipEntry ze;
			int extractedSamples = 0;

			while ((ze = zis.getNextEntry()) != null) {
				if (isCancelled()) {
					if (ze != null) {
						zis.closeEntry();
					}
					zis.close();
					return null;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				String filename = ze.getName();

				// entries pointing outside the preset folder are skipped
				File targetFile = new File(saveDir, filename);
				// Comparing canonical paths keeps entries whose names climb out with ".." from
				// being written outside saveDir; the trailing separator also rejects a sibling
				// folder whose name merely begins with the same text.
				if (!targetFile.getCanonicalPath().startsWith(
						saveDir.getCanonicalPath() + File.separator)) {
					zis.closeEntry();
					continue;
				}

				FileOutputStream fout = new FileOutputStream(
						saveDir.getAbsolutePath() + "/" + filename);

				// reading and writing
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);
					baos.reset();
				}

				fout.close();
				zis.closeEntry();
				extractedSamples++;
				// Progress counts entries against a fixed 24, so the 12th extracted entry
				// publishes 50 and a 30th would publish 125.
				this.publishProgress((int) (((float) extractedSamples / 24) * 100));
			}

			zis.close();
			File doneMark = new File(saveDir.getAbsolutePath() + "/"
			                         + "preset_downloaded");
			// Reached only when every entry was extracted without an IOException.
			doneMark.createNewFile();

		} catch (IOException e) {
			downloadedSuccesfully = false;
		}

		// These steps run whether or not extraction succeeded, so the zip and marker are removed
		// and the version file is overwritten with presetVersion in both cases.
		saveFile.delete();
		extractNeeded.delete();
		File file = new File(saveDir.getAbsolutePath() + "/" + "version");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				Log.e(activity.getPackageName(),
						"IOException while creating preset version file");
			}
		}
		BufferedWriter bw;
		try {
			bw = new BufferedWriter(new FileWriter(file, false));
			bw.write(presetVersion);
			bw.close();
		} catch (IOException e) {

			Log.e(activity.getPackageName(),
					"IOException while writing preset version file");
		}
		return null;
	}

	/**
	 * Downloads zip file from server and saves it
	 * 
	 * @param fileLink
	 *            link to zip archive with preset
	 * @return true if download was successful
	 */
	private boolean downloadPreset(String fileLink) {
		boolean downloadSuccessfull = false;
		try {
			URL url = new URL(fileLink);
			URLConnection connection = (URLConnection) url.openConnection();
			// Cancellation is checked between each blocking step so a cancelled task returns false
			// before starting the next network call.
			if (isCancelled() == true) {
				return downloadSuccessfull;
			}
			connection.connect();
			if (isCancelled() == true) {
				return downloadSuccessfull;
			}
			// this will be useful so that you can show a typical 0-100% 
			// progress bar
			int lenghtOfFile = connection.getContentLength();

			// An unknown or zero length, reported as -1 or 0, skips the whole transfer and the
			// link counts as failed.
			if (lenghtOfFile > 0) {

				if (isCancelled() == true) {
					return downloadSuccessfull;
				}

				// download the file
				input = new BufferedInputStream(url.openStream());

				if (isCancelled() == true) {
					input.close();
					return downloadSuccessfull;
				}

				saveDir.mkdirs();
				// open streams
				output = new FileOutputStream(saveFile);

				byte data[] = new byte[10240];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					this.publishProgress((int) ((total / (float) lenghtOfFile) * 100));
					output.write(data, 0, count);
					if (isCancelled() == true) {
						output.flush();
						output.close();
						input.close();
						return downloadSuccessfull;
					}
				}

				output.flush();
				// close streams
				output.close();
				input.close();
				// Success requires the byte count to match the advertised length exactly; a
				// shorter stream leaves the method returning false so the next link is tried.
				if (total == lenghtOfFile) {
					downloadSuccessfull = true;
				}
			}
		} catch (MalformedURLException e) {
			return downloadSuccessfull;
		} catch (IOException e) {
			return downloadSuccessfull;
		}
		return downloadSuccessfull;
	}

	@Override
	protected void onProgressUpdate(Integer... percent) {
		if (percent[0] == -1) {
			label.setText(R.string.extracting_preset);
			this.progressBar.setProgress(0);
			this.percent.setText("0%");
			try {
				File fileNeedToExtract = new File(saveDir.getAbsolutePath()
				                                  + "/" + "preset_need_to_extract");
				fileNeedToExtract.createNewFile();
			} catch (IOException e) {
			}
		} else {
			// The bar and text are set only when the value changes, since many consecutive chunks
			// map to the same percentage.
			if (this.progressBar.getProgress() != percent[0]) {
				this.progressBar.setProgress(percent[0]);
				this.percent.setText(Integer.toString(percent[0]) + "%");
			}
		}
	}

	@Override
	protected void onPostExecute(Void v) {
		if (presetId == null || activity == null) {
			return;
		}

		if (downloadedSuccesfully) {
			((ThisApplication) activity.getApplicationContext())
					.setNewPresetId(presetId);

			Intent intent = new Intent(activity, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes the
			// activities above it instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
			                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		} else {
			// With no active network the user is told there is no connection, otherwise a generic
			// download problem is shown; either way the activity is finished.
			ConnectivityManager cm = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm.getActiveNetworkInfo() == null) {
				Toast.makeText(activity, R.string.no_connection,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, R.string.problem_during_download,
						Toast.LENGTH_LONG).show();
			}
			activity.finish();
		}
	}

	@Override
	protected void onCancelled(Void v) {
		File extractNeeded = new File(saveDir.getAbsolutePath() + "/"
		                              + "preset_need_to_extract");
		// The zip is deleted only when no extraction has been marked as started; once the marker
		// exists the complete zip is kept for the recovery path in doInBackground.
		if (!extractNeeded.exists() && saveFile != null) {
			saveFile.delete();
		}
		if (output != null) {
			try {
				output.flush();
				output.close();
			} catch (IOException e) {
			}

		}
		if (activity != null) {
			activity.finish();
		}
	}
}
