/*
 * Manages the app's folder on external storage. initFileSystemUtils must run first because it
 * caches that folder and its canonical path in static fields. Every path helper reads those fields
 * and returns null or false while they are unset. getSpecialDirectory builds subfolders under the
 * root and creates them on demand; the clear, delete and downloaded checks all go through it.
 * Download state is judged by marker files: a preset needs a preset_downloaded file in its folder,
 * and a lesson needs a midi.mid file. Other helpers copy directory trees, read assets as text or
 * bitmaps, and rename an old recordings folder.
 */
package com.calrozo.sellebex24constants;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileSystemUtils {

	/**
	 * Set from the Context in initFileSystemUtils, so it is null before that call and also when
	 * the platform supplies no folder.
	 */
	private static File externalFilesDir = null;
	/**
	 * Canonical form of externalFilesDir. If canonicalization throws, it keeps its earlier value,
	 * which is null on the first call.
	 */
	private static String externalFilesDirPath = null;

	/**
	 * Unlike getSpecialDirectory, this neither creates the folder nor checks that init has run.
	 */
	public static boolean checkDownloadDirExists() {
		File downloadDir = new File(externalFilesDir + "/Download/");
		return downloadDir.exists();
	}

	/**
	 * dirStr is appended to the root as text, so it needs its leading slash, e.g. "/temp/".
	 * Deletion stops at the first entry that cannot be removed and leaves later files in place. A
	 * non-empty subfolder fails delete and so fails the whole call.
	 */
	public static boolean clearSpecialDirectory(String dirStr) {
		File dir = getSpecialDirectory(dirStr);
		if(dir != null) {
			for (String s : dir.list()) {
				File fail = new File(dir, s);
				if (!fail.delete()) {
					MiscUtils.log("Error removing file " + s, true);
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same loop as clearSpecialDirectory, fixed to /temp/. getSpecialDirectory creates that folder
	 * if it is absent, so an absent folder yields true.
	 */
	public static boolean clearTempDownloadsDirectory() {
		final String TEMP_DIR_STR = "/temp/";
		File tempDir = getSpecialDirectory(TEMP_DIR_STR);
		if(tempDir != null) {
			for (String s : tempDir.list()) {
				File fail = new File(tempDir, s);
				if (!fail.delete()) {
					MiscUtils.log("Error removing file " + s, true);
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Recurses depth-first: each directory is created at the target if missing, then every child
	 * is copied under the same name. Plain files are streamed in 1024-byte chunks, and an existing
	 * target file is overwritten.
	 */
	public static void copyDir(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}

			//copy all files inside directory
			String[] children = sourceLocation.list();
			for (int i=0; i<sourceLocation.listFiles().length; i++) {
				copyDir(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		} else {
			//copy only selected file
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	/**
	 * The version file is deleted only after the preset_downloaded marker has been removed. If
	 * deleting the marker fails, both files stay and isPresetDownloaded still reports true.
	 */
	public static void deletePresetSpecialFiles(String presetId) {
		File downloadDir = getSpecialDirectory("/Download/");
		if(downloadDir == null) {
			MiscUtils.log("App data directory on external storage is null", true);
		} else {
			File insurance = new File(downloadDir, presetId + "/preset_downloaded");
			if (!insurance.delete()) {
				MiscUtils.log("Error deleting insurance file for preset id: " + presetId, true);
			} else {
				File versionFile = new File(downloadDir, presetId + "/version");
				if (!versionFile.delete()) {
					MiscUtils.log("Error deleting version file for preset id: " + presetId, true);
				}
			}
		}
	}

	/**
	 * Looks for <root>/coverImages/<presetId>.png. Returns null when init has not run, when the
	 * file is absent, or when the canonical path cannot be read.
	 */
	public static Bitmap getCoverImageFile(String presetId) {
		if(externalFilesDir == null) {
			MiscUtils.log("App data directory on external storage is null", true);
		} else {
			try {
				File f = new File(externalFilesDir.getCanonicalPath() + "/coverImages/" + presetId + ".png");
				if(f.exists()) {
					return BitmapFactory.decodeFile(externalFilesDir.getCanonicalPath() + "/coverImages/" + presetId + ".png");
				}
			} catch (IOException e) {
				MiscUtils.log("Exception: " + e.getMessage(), true);
				e.printStackTrace();
				MiscUtils.log("Error retrieving application canonicalPath", true);
			}
		}
		return null;
	}

	public static String getExternalFilesDir() {
		return externalFilesDirPath;
	}

	/**
	 * dirStr is appended as raw text to the root path, so "/Download/" gives <root>/Download/. The
	 * folder and any missing parents are created. Returns null when the root is unset or creation
	 * fails.
	 */
	public static File getSpecialDirectory(String dirStr) {
		if(externalFilesDir == null) {
			MiscUtils.log("App data directory on external storage is null", true);
			return null;
		} else {
			File dir = new File(externalFilesDir + dirStr);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					MiscUtils.log("Error creating special directory: " + dirStr, true);
					return null;
				}
			}
			return dir;
		}
	}

	/**
	 * Text for the toasts in isLessonDownloaded and isPresetDownloaded when storage is
	 * unavailable; set by initFileSystemUtils.
	 */
	private static String mMemoryErrorString;
	/**
	 * Must run before the other helpers. Returns true only when the platform supplies an external
	 * files folder and its canonical path resolves.
	 */
	public static boolean initFileSystemUtils(Context context, String memoryErrorStr) {
		mMemoryErrorString = memoryErrorStr;
		externalFilesDir = context.getExternalFilesDir(null);
		if(externalFilesDir != null) {
			try {
				externalFilesDirPath = externalFilesDir.getCanonicalPath();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * silent - if true, don't show a toast when the storage directory is unavailable
	 */
	public static boolean isLessonDownloaded(final Activity activity, final String lessonId, boolean silent) {
		final String LESSONS_PATH = "/Download/lessons/";
		File lessonsDir = getSpecialDirectory(LESSONS_PATH);
		if(lessonsDir == null) {
			if(!silent) {
				// The toast is posted to the UI thread, so this check may be called from a
				// background thread. activity is dereferenced before posting, so it must be
				// non-null whenever silent is false.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(activity != null) {
							ToastFactory.makeText(activity, mMemoryErrorString, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			MiscUtils.log("App data directory on external storage is null", true);
			return false;
		} else {
			// A lesson counts as downloaded when <root>/Download/lessons/<lessonId>/midi.mid
			// exists; e.g. id 12 checks lessons/12/midi.mid.
			File f = new File(lessonsDir.getAbsolutePath() + "/" + lessonId + "/midi.mid");
			if (!f.exists()) {
				MiscUtils.log("Lesson file: " + f.getAbsolutePath() + " is not downloaded yet", false);
				return false;
			} else {
				MiscUtils.log("Lesson file: " + f.getAbsolutePath() + " is already downloaded", false);
				return true;
			}
		}
	}

	/**
	 * silent - if true, don't show a toast when the storage directory is unavailable
	 */
	public static boolean isPresetDownloaded(final Activity activity, String presetId, boolean silent) {
		final String DOWNLOAD_PATH = "/Download/";

		File downloadDir = getSpecialDirectory(DOWNLOAD_PATH);
		if(downloadDir == null) {
			if(!silent) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(activity != null) {
							ToastFactory.makeText(activity, mMemoryErrorString, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			MiscUtils.log("App data directory on external storage is null", true);
			return false;
		} else {
			// The folder alone is not enough; the preset_downloaded marker must also exist, so a
			// preset folder without the marker reports false.
			File presetDir = new File(downloadDir, presetId + "/");
			if (presetDir.exists()) {
				File insurance = new File(downloadDir, presetId + "/preset_downloaded");
				return insurance.exists();
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns null when the asset cannot be opened or decoded. The finally block closes the stream
	 * even after an exception.
	 */
	public static Bitmap loadBitmapFromAssets(Context context, String path) {
		InputStream instr = null;
		Bitmap bitmap = null;
		try {
			instr = context.getAssets().open(path);
			bitmap = BitmapFactory.decodeStream(instr);
			instr.close();
		} catch (IOException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
		} finally {
			if (instr != null) {
				try {
					instr.close();
				} catch (IOException e) {
					MiscUtils.log("Exception: " + e.getMessage(), true);
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Lines are joined without their line breaks, so an asset with lines "a" and "b" yields "ab".
	 * Returns null if opening or reading fails, and "" for an empty asset.
	 */
	public static String readFileFromAssets(Activity activity, String filename) {
		String result = null;
		StringBuilder builder = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(filename)));
			String line = in.readLine();

			while (line != null) {
				builder.append(line);
				line=in.readLine();
			}

			result = builder.toString();
		} catch (IOException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					MiscUtils.log("Exception: " + e.getMessage(), true);
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Renames only when the old folder exists, the new one does not, and every entry name ends in
	 * "wav". Any other entry aborts with nothing changed. An empty old folder passes the check and
	 * is renamed.
	 */
	public static void tryToRenameOldRecordsDirectory(String oldPatch, String newPath) {
		File oldDirectory = new File(oldPatch);
		if(oldDirectory.exists()) {
			File newDirectory = new File(newPath);
			if(!newDirectory.exists()) {
				//check if there are only .wav records in the old folder and nothing else
				String[] children = oldDirectory.list();
				if(children != null) {
					for(String s : children) {
						if(!s.endsWith("wav")) {
							MiscUtils.log("Unexpected files detected in old records directory. Not renamed.", true);
							return;
						}
					}

					if(!oldDirectory.renameTo(newDirectory)) {
						MiscUtils.log("An error has occured while renaming old records directory", true);
					}
				}
			}
		}
	}
}
