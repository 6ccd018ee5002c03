package com.calrozo.myutillibrary.systemUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Class for working with files and directories in external memory.
 * Must be initialized with {@link #initFileSystemUtils(android.content.Context, String)}
 * */
public class FileSystemUtils
{
	/**
	 * Shared static state set by initFileSystemUtils; every other method reads it, so until init
	 * succeeds externalFilesDir is null and the directory helpers return null or false.
	 */
	private static File externalFilesDir = null;
	private static String externalFilesDirPath = null;
	private static String mMemoryErrorString;

	/**
	 * Initializes application's external storage path and string for error messages
	 * @param context - any application context
	 * @param memoryErrorString - localized error message to be displayed when no memory is available in user's device
	 * @return <code>true</code> if no error occurred and <code>false</code> otherwise
	 * */
	public static boolean initFileSystemUtils(Context context, String memoryErrorString)
	{
		// Stored before the storage check so the error toasts have text even when init returns
		// false.
		mMemoryErrorString = memoryErrorString;
		externalFilesDir = context.getExternalFilesDir(null);
		if (externalFilesDir == null)
			return false;
		try
		{
			// The canonical form is what getExternalFilesDir hands out; when it fails, init
			// reports false even though externalFilesDir is already set.
			externalFilesDirPath = externalFilesDir.getCanonicalPath();
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * @return path to external storage application directory if initialized (with method {@link #initFileSystemUtils(android.content.Context, String)}) or null otherwise
	 * */
	public static String getExternalFilesDir()
	{
		return externalFilesDirPath;
	}

	/**
	 * Checks that application directory for downloadable data exists
	 * @return <code>true</code> if downloadable directory exists and <code>false</code> otherwise
	 */
	public static boolean checkDownloadDirExists()
	{
		// Only checks; unlike getSpecialDirectory this never creates the folder.
		File downloadsDir = new File(externalFilesDir + "/Download/");
		return downloadsDir.exists();
	}

	/**
	 * Reads preset's image file
	 * @param presetId - preset id
	 * @return preset image or null
	 */
	public static Bitmap getCoverImageFile(String presetId)
	{
		Bitmap coverImage = null;

		try
		{
			File applicationPath = externalFilesDir;
			if (applicationPath == null)
			{
				MiscUtils.log("App data directory on external storage is null", true);
			}
			else
			{
				// Cover images live at <external dir>/coverImages/<presetId>.png.
				File coverImageFile = new File (applicationPath.getCanonicalPath() + "/coverImages/" + presetId + ".png");
				if (coverImageFile.exists())
				{
					// BitmapFactory returns null for data it cannot decode, so an existing but
					// corrupt file also yields null.
					coverImage = BitmapFactory.decodeFile(applicationPath.getCanonicalPath() + "/coverImages/" + presetId + ".png");
				}
			}
		}
		catch (IOException e)
		{
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
			MiscUtils.log("Error retrieving application canonicalPath", true);
		}

		return coverImage;
	}

	/**
	 * Clears downloads temp directory
	 * @return true on succes and false otherwise
	 * */
	public static boolean clearTempDownloadsDirectory()
	{
		boolean result = false;
		File tempDirectory = getSpecialDirectory("/temp/");
		if (tempDirectory == null)
			return result;

		// Stops at the first file that cannot be deleted; files removed before it stay removed,
		// and the method returns false.
		String[] tempFileNames = tempDirectory.list();
		for (String tempFileName : tempFileNames)
		{
			File fileToDelete = new File (tempDirectory, tempFileName);
			// File.delete fails on a non-empty subdirectory, so nested folders make this return
			// false.
			if (!fileToDelete.delete())
			{
				MiscUtils.log("Error removing file " + tempFileName, true);
				return result;
			}
		}

		result = true;
		return result;
	}

	/**
	 * Clears directory
	 * @return true on succes and false otherwise
	 * */
	public static boolean clearSpecialDirectory(String directoryName)
	{
		boolean result = false;
		// getSpecialDirectory creates the directory when missing, so clearing a nonexistent one
		// leaves it created and empty.
		File tempDirectory = getSpecialDirectory(directoryName);
		if (tempDirectory == null)
			return result;

		String[] tempFileNames = tempDirectory.list();
		for (String tempFileName : tempFileNames)
		{
			File fileToDelete = new File (tempDirectory, tempFileName);
			if (!fileToDelete.delete())
			{
				MiscUtils.log("Error removing file " + tempFileName, true);
				return result;
			}
		}

		result = true;
		return result;
	}

	/**
	 * Returns directory if it exists and creates it otherwise
	 * @param directoryPath - path to directory relative to external storage application path
	 * @return created directory or null
	 * */
	public static File getSpecialDirectory (String directoryPath)
	{
		File directoryFile = null;
		File applicationPath = externalFilesDir;

		if (applicationPath == null)
		{
			MiscUtils.log("App data directory on external storage is null", true);
		}
		else
		{
			// The path is appended directly, so directoryPath must start with a separator, for
			// example "/temp/"; mkdirs also creates missing parents.
			directoryFile = new File(applicationPath + directoryPath);
			if (!directoryFile.exists())
			{
				boolean isDirectoryCreationSuccessful = directoryFile.mkdirs();
				if (!isDirectoryCreationSuccessful)
				{
					MiscUtils.log("Error creating special directory: "
							+ directoryPath, true);
					// Null means either storage is not initialized or the folder could not be
					// created; callers treat both alike.
					directoryFile = null;
				}
			}
		}

		return directoryFile;
	}

	/**
	 * Checks if preset is downloaded
	 * @param activity - current activity
	 * @param presetId - preset id
	 * @param silentRun - is no messaging instead of toast messaging in case of error
	 * @return <code>true</code> if preset is downloaded and <code>false</code> otherwise
	 */
	public static boolean isPresetDownloaded(final Activity activity, String presetId, boolean silentRun)
	{
		boolean isPresetExists = false;
		File downloadDirectory = getSpecialDirectory("/Download/");
		if (downloadDirectory == null)
		{
			if (!silentRun)
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (activity != null)
							ToastFactory.makeText(activity, mMemoryErrorString, Toast.LENGTH_LONG).show();
					}
				});

			MiscUtils.log("App data directory on external storage is null", true);
		}
		else
		{
			File presetDirectory = new File(downloadDirectory, presetId + "/");
			if (presetDirectory.exists())
			{
				// The preset counts as downloaded only when this marker file exists; the folder
				// alone is not enough.
				File insuranceFile = new File(presetDirectory, "preset_downloaded");
				if (insuranceFile.exists())
				{
					isPresetExists = true;
				}
			}
		}

		return isPresetExists;
	}

	/**
	 * Checks if lesson is downloaded and is of correct version
	 * @param activity - current activity
	 * @param lessonName - lesson name
	 * @param lessonVersion - lesson version
	 * @param silentRun - is no messaging instead of toast messaging in case of error
	 * @return <code>true</code> if lesson is downloaded and <code>false</code> otherwise
	 */
	public static boolean isLessonDownloaded(final Activity activity, String lessonName, int lessonVersion, boolean silentRun)
	{
		boolean isLessonExists = false;
		File downloadDirectory = getSpecialDirectory("/Download/lessons/");
		if (downloadDirectory == null)
		{
			if (!silentRun)
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (activity != null)
							ToastFactory.makeText(activity, mMemoryErrorString, Toast.LENGTH_LONG).show();
					}
				});

			MiscUtils.log("App data directory on external storage is null", true);
		}
		else
		{
			// A lesson counts as downloaded only if midi.mid exists and version.txt holds a number
			// not lower than lessonVersion.
			File lessonFile = new File(downloadDirectory.getAbsolutePath() + "/" + lessonName + "/midi.mid");
			if (lessonFile.exists())
			{
				MiscUtils.log("Lesson file: " + lessonFile.getAbsolutePath() + " is already downloaded", false);
				File versionFile = new File(downloadDirectory.getAbsolutePath() + "/" + lessonName + "/version.txt");

				// readFileAsString joins lines without separators, so the version file is expected
				// to hold a single integer.
				final String versionString = readFileAsString(activity, versionFile.getAbsolutePath());
				try
				{
					if (versionString != null && Integer.parseInt(versionString) >= lessonVersion)
					{
						isLessonExists = true;
					}
				}
				catch (NumberFormatException e)
				{
					MiscUtils.log("Exception: " + e.getMessage(), true);
				}
			}
			else
			{
				MiscUtils.log("Lesson file: " + lessonFile.getAbsolutePath() + " is not downloaded yet", false);
			}
		}

		return isLessonExists;
	}

	/**
	 * Deletes preset-specific files
	 * @param presetId - preset id
	 */
	public static void deletePresetSpecialFiles(String presetId)
	{
		File downloadDirectory = getSpecialDirectory("/Download/");
		if (downloadDirectory == null)
		{
			MiscUtils.log("App data directory on external storage is null", true);
		}
		else
		{
			// Removing the marker is enough for isPresetDownloaded to report false; the other
			// preset files are left in place.
			File file = new File(downloadDirectory, presetId + "/preset_downloaded");
			if (!file.delete())
			{
				MiscUtils.log("Error deleting insurance file for preset id: " + presetId, true);
			}
			else
			{
				// The version file is deleted only after the marker was removed successfully.
				file = new File(downloadDirectory, presetId + "/version");
				if (!file.delete())
				{
					MiscUtils.log("Error deleting version file for preset id: " + presetId, true);
				}
			}
		}
	}

	/**
	 * Reads file from assets
	 * @param file - path to file
	 * @return String with content of the file or null if error occurred
	 * */
	public static String readFileFromAssets (Activity activity, String file)
	{
		String loadedString = null;
		BufferedReader fileReader = null;
		String currentString;

		StringBuilder tempString = new StringBuilder();

		try
		{
			fileReader = new BufferedReader(new InputStreamReader(activity.getAssets().open(file)));
			currentString = fileReader.readLine();
			while (currentString != null)
			{
				// Line breaks are dropped: "a\nb" loads as "ab".
				tempString.append(currentString);
				currentString = fileReader.readLine();
			}
			loadedString = tempString.toString();
		}
		catch (IOException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					MiscUtils.log("Exception: " + e.getMessage(), true);
					e.printStackTrace();
				}
			}
		}

		return loadedString;
	}

	/**
	 * Reads file
	 * @param file - path to file
	 * @return String with content of the file or null if error occurred
	 * */
	public static String readFileAsString (Activity activity, String file)
	{
		String loadedString = null;
		BufferedReader fileReader = null;
		String currentString;

		StringBuilder tempString = new StringBuilder();

		try
		{
			// Uses the platform default charset.
			fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			currentString = fileReader.readLine();
			while (currentString != null)
			{
				tempString.append(currentString);
				currentString = fileReader.readLine();
			}
			loadedString = tempString.toString();
		}
		catch (IOException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					MiscUtils.log("Exception: " + e.getMessage(), true);
					e.printStackTrace();
				}
			}
		}

		return loadedString;
	}

	/**
	 * Writes string as file
	 * @param filePath - path to file
	 * @param stringToWrite - string to write as file
	 * */
	public static void writeStringAsFile (Activity activity, String filePath, String stringToWrite)
	{
		BufferedWriter fileWriter = null;

		try
		{
			// FileOutputStream truncates an existing file; text reaches disk only when the writer
			// is flushed by close().
			fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)));
			fileWriter.write(stringToWrite);
		}
		catch (IOException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					MiscUtils.log("Exception: " + e.getMessage(), true);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads bitmap from assets
	 * @param context - application context
	 * @param bitmapName - asset bitmap file name
	 * @return Bitmap or null
	 * */
	public static Bitmap loadBitmapFromAssets (Context context, String bitmapName)
	{
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(bitmapName);
			bitmap = BitmapFactory.decodeStream(inputStream);
		}
		catch (IOException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
					MiscUtils.log("Exception: " + e.getMessage(), true);
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Tries to rename old records diectory.
	 * @param oldPath - old directory path
	 * @param newPath - new directory path
	 * */
	public static void tryToRenameOldRecordsDirectory(String oldPath, String newPath)
	{
		File oldDirectory = new File(oldPath);
		if (!oldDirectory.exists())
			return;
		File newDirectory = new File(newPath);
		if (newDirectory.exists())
			return;

		String[] oldDirectoryFileNames = oldDirectory.list();
		if (oldDirectoryFileNames == null)
			return;
		for (String name : oldDirectoryFileNames)
		{
			// Matches the suffix only, without a dot, so any name ending in "wav" passes; an empty
			// directory passes and is moved too.
			if (!name.endsWith("wav"))//some unexpected content
			{
				MiscUtils.log("Unexpected files detected in old records directory. Not renamed.", true);
				return;
			}
		}

		// The rename is attempted only when the old directory exists, the new path does not, and
		// every entry looks like a recording.
		boolean isRenamed = oldDirectory.renameTo(newDirectory);
		if (!isRenamed)
		{
			MiscUtils.log("An error has occured while renaming old records directory", true);
		}
	}

	/**
	 * Copies directory with subfolders
	 * @param sourceLocation - source directory
	 * @param targetLocation - directory's new location
	 * */
	public static void copyDir(File sourceLocation , File targetLocation)
			throws IOException
	{

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				// Only the last path element is created; recursion creates deeper levels as it
				// descends.
				targetLocation.mkdir();
			}

			String[] arrays = sourceLocation.list();
			for (int i = 0; i < sourceLocation.listFiles().length; i++) {

				File src = new File(sourceLocation, arrays[i]);
				File dest = new File(targetLocation, arrays[i]);

				copyDir(src, dest);
			}
		} else {
			InputStream in = new FileInputStream(sourceLocation);
			// Existing target files are overwritten.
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
	 * Reads file
	 * @param file - path to file
	 * @return String with content of the file (line breaks dropped, as above) or null if error occurred
	 * */
	public static String readFileAsString (String file)
	{
		return readFileAsString(null, file);
	}

	/**
	 * Writes string as file
	 * @return <code>true</code> if the whole string was written
	 * */
	public static boolean writeStringAsFile (String filePath, String stringToWrite)
	{
		BufferedWriter fileWriter = null;
		boolean isWritten = false;

		try
		{
			fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)));
			fileWriter.write(stringToWrite);
			fileWriter.close();
			fileWriter = null;
			isWritten = true;
		}
		catch (IOException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					MiscUtils.log("Exception: " + e.getMessage(), true);
				}
			}
		}
		return isWritten;
	}

	/**
	 * Copies everything from the input to the output stream and closes both.
	 * */
	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Deletes the directory with all its content.
	 * @return <code>true</code> if nothing of it is left
	 * */
	public static boolean deleteDirectory(File directory)
	{
		return deleteDirectoryRecursive(directory);
	}

	/**
	 * Deletes the directory with all its files and subdirectories (a plain file is just deleted).
	 * @return <code>true</code> if nothing of it is left
	 * */
	public static boolean deleteDirectoryRecursive(File directory)
	{
		if (directory == null || !directory.exists())
			return true;

		boolean result = true;
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					result &= deleteDirectoryRecursive(child);
				} else {
					result &= child.delete();
				}
			}
		}
		result &= directory.delete();
		return result;
	}

	/**
	 * @return total size in bytes of the files in the directory and its subdirectories (0 if it does not exist)
	 * */
	public static long getDirectoryFilesSizeBytes(File directory)
	{
		long size = 0;
		File[] children = directory == null ? null : directory.listFiles();
		if (children == null)
			return 0;
		for (File child : children) {
			if (child.isDirectory()) {
				size += getDirectoryFilesSizeBytes(child);
			} else {
				size += child.length();
			}
		}
		return size;
	}

}
