/*
 * Static helpers shared across the app, with no instance state. The presets config is a JSON file
 * in internal storage that is seeded from a raw resource whenever it can't be read.
 * calculateNewPresetsAmount walks that file and caches the count of presets not yet marked opened
 * under "newPresets" in the "prefs" SharedPreferences; setPresetAsListened and getNewPresetsAmount
 * then read and adjust that count. The other helpers cover pad color and flag parsing, paths,
 * connectivity, hashing a device id, popup and sync dialogs, and bitmap download with downsampled
 * decoding.
 */
package com.sellebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrozo.sellebex24.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Tools {

	/**
	 * Reads the presets config from internal storage; if it is missing or unreadable,
	 * copies it from raw resources and reads it again.
	 * */
	public static JSONObject getJSONPresets(Context context)
	{
		JSONObject presets = null; 
		try {
			// Reads the whole file in 1 KB chunks into one string before parsing, and returns only
			// the "presets" object of the root.
			FileInputStream jsonPresetsConfigFile = new FileInputStream(new File(context.getFilesDir()+"/presets_config"));
		    
		    String json = "";
		    byte[] buffer = new byte[1024];
		    while (jsonPresetsConfigFile.read(buffer) != -1) {
	        	json += new String(buffer);
		    }
		    if (jsonPresetsConfigFile != null)
		    	jsonPresetsConfigFile.close();
		    
		    JSONObject obj = new JSONObject(json);
         	
		    presets = obj.getJSONObject("presets");
		}
		catch (FileNotFoundException ex) {
			// Each failure (missing file, read error or bad JSON) reseeds the file from the raw
			// resource and then reads it again through recursion. If the copy itself fails,
			// presets stays null.
			if (copyPresetsConfigFromRawResources(context))
				presets = getJSONPresets(context);
		} 
		catch (IOException ex) {
			if (copyPresetsConfigFromRawResources(context))
				presets = getJSONPresets(context);
		}
		catch (JSONException ex) {
			if (copyPresetsConfigFromRawResources(context))
				presets = getJSONPresets(context);
		}
		return presets;
	}
	
	private static boolean copyPresetsConfigFromRawResources(Context context)
	{
		boolean copySuccessful = false;
		InputStream is = context.getResources().openRawResource(R.raw.presets_config);
	    try {
		    FileOutputStream fos = new FileOutputStream(context.getFilesDir()+"/presets_config");
		    byte[] buff = new byte[1024];  
		    int read = 0;  
		    // Copies in 1 KB blocks, writing only the byte count each read returned, until the
		    // stream reports no more bytes.
		    while ((read = is.read(buff)) > 0) {  
		      fos.write(buff, 0, read);;  
		    }  
		    is.close();
		    if (fos != null)
		    	fos.close();
		    // Set only after both streams are closed, so any IOException leaves the result false.
		    copySuccessful = true;
	    }
		catch (FileNotFoundException ex) {} 
		catch (IOException ex) {}
	    return copySuccessful;
	}
	
	public static byte getColorCode(String color)
	{
		// Any name other than the three pad colors maps to 0.
		byte colorCode = 0;
		if (color.equals("padPurple"))
			colorCode = 1;
		else if (color.equals("padGreen"))
			colorCode = 2;
		else if (color.equals("padOrange"))
			colorCode = 3;
		
		return colorCode;
	}

    public static boolean getStopOnReleaseByPlayWhenTouchedOnly(String str)
    {
        // True only for the exact string "1"; "0", "true" or anything else gives false.
        return str.equals("1");
    }
	
	public static boolean isPresetInternal(String presetID)
	{
		// Only id "1", the preset built from app resources in ThisApplication, counts as internal.
		return (presetID.equals("1"));
	}

    public static String getSamplesDirectoryPath(Context context, String presetID)
    {
        // The app-specific external Downloads directory. getExternalFilesDir returns null when
        // shared storage isn't available, and that null is passed on. For preset "7" the result
        // ends in "/7/".
        File samplesDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if ( samplesDirectory == null )
        {
            return null;
        }
        String res = samplesDirectory.getAbsolutePath() + "/" + presetID + "/";
        return res;
    }
	
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // The result depends only on whether an active network entry exists.
	    if (ni == null) {
	      return false;
	    }
	    return true;
	}
	
	public static int getPresetVersion(File versionMark)
	{
		// Version 1 is kept when the file is missing or unreadable, when its first line isn't an
		// integer, or when the file is empty, because readLine then returns null and parseInt
		// throws NumberFormatException.
		int ret = 1;
		try {
			BufferedReader br = new BufferedReader(new FileReader(versionMark));
			String str = br.readLine();
			br.close();
			ret = Integer.parseInt(str);
		} catch (IOException e) {
		} catch (NumberFormatException e){
		}
		return ret;
	}
	
	public static String generateMD5(String s)
	{
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes(), 0, s.length());
			// BigInteger drops leading zero digits, so the loop pads the string back to the 32 hex
			// characters of a 128-bit digest. A digest starting 0x0a would otherwise print as "a…"
			// with only 31 characters.
			String hash = new BigInteger(1, digest.digest()).toString(16);
	        while (hash.length() < 32) {
	            hash = "0"+hash;
	        } 
	        return hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The empty string is reached only when the runtime has no MD5 provider.
		return "";
	}
	
	public static void showPopupMessage(Activity context, int headerStrId, int messageStrId, int clarificationMessageStrId, int okButtonTextStrId, int cancelButtonTextStrId, boolean showCancelButton, int requestCode)
	{
		String header = context.getResources().getString(headerStrId);
		String message = context.getResources().getString(messageStrId);
		String clarificationMessage = null;
		// Resource ids 0 and -1 both mean the text is omitted, so no extra is added to the intent.
		if ((clarificationMessageStrId != 0) && (clarificationMessageStrId != -1))
			clarificationMessage = context.getResources().getString(clarificationMessageStrId);
		String okButtonText = null;
		if ((okButtonTextStrId != 0) && (okButtonTextStrId != -1))
			okButtonText = context.getResources().getString(okButtonTextStrId);
		String cancelButtonText = null;
		if ((cancelButtonTextStrId != 0) && (cancelButtonTextStrId != -1))
			cancelButtonText = context.getResources().getString(cancelButtonTextStrId);
		showPopupMessage(context, header, message, clarificationMessage, okButtonText, cancelButtonText, showCancelButton, requestCode);
	}
	
	public static void showPopupMessage(Activity context, String header, String message, String clarificationMessage, String okButtonText, String cancelButtonText, boolean showCancelButton, int requestCode)
	{
		Intent openPopupMessageActivity = new Intent(context, PopupMessage.class);
   		openPopupMessageActivity.putExtra("header", header);		
   		openPopupMessageActivity.putExtra("message", message);
   		if (clarificationMessage != null)
   			openPopupMessageActivity.putExtra("clarificationMessage", clarificationMessage);
   		if (okButtonText != null)
   			openPopupMessageActivity.putExtra("okButtonText", okButtonText);
		if (cancelButtonText != null)
			openPopupMessageActivity.putExtra("cancelButtonText", cancelButtonText);
   		openPopupMessageActivity.putExtra("showCancelButton", showCancelButton);
   		// requestCode -1 starts the popup without expecting a result. Any other value lets the
   		// caller receive the result in onActivityResult under that code.
   		if (requestCode != -1)
   			context.startActivityForResult(openPopupMessageActivity, requestCode);
   		else
   			context.startActivity(openPopupMessageActivity);
	}
	
	public static int calculateNewPresetsAmount(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		int newPresets = 0;
		JSONObject jPresets = Tools.getJSONPresets(context);
		// Presets are keyed "1", "2", "3" and so on. The walk stops at the first missing number,
		// so presets after a gap are not counted.
		int curNum = 1;
		String curNumStr = Integer.toString(curNum);
		try {
			while (jPresets.has(curNumStr))
			{
				String presetName = jPresets.getJSONObject(curNumStr).getString("name"); 
				// A preset counts as new while its "opened <name>" flag is absent or false;
				// setPresetAsListened sets that flag.
				if (!prefs.getBoolean("opened " + presetName, false))
					newPresets++;
				curNum++;
				curNumStr = Integer.toString(curNum);
			}
		} catch (JSONException ex) {}

		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("newPresets", newPresets);
		// apply updates the in-memory prefs at once and writes to disk in the background, so
		// getNewPresetsAmount can read the value immediately.
		prefsEditor.apply();
		
		return newPresets;
	}
	
	public static boolean isPresetListened(Context context, String presetName)
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("opened " + presetName, false);
	}
	
	public static void setPresetAsListened(Context context, String presetName)
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
	    prefsEditor.putBoolean("opened " + presetName, true);
	    // Decrements the cached count; getNewPresetsAmount computes the count first if it isn't
	    // stored yet.
	    prefsEditor.putInt("newPresets", getNewPresetsAmount(context) - 1);
	    prefsEditor.commit();
	}
	
	public static int getNewPresetsAmount(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // When the key is missing, the count is computed and stored, and the recursive call then
        // finds it. With 3 presets, one of them opened, it returns 2.
        if (prefs.contains("newPresets"))
        	return prefs.getInt("newPresets", 0);
        else {
			calculateNewPresetsAmount(context);
			return getNewPresetsAmount(context);
		}
	}
	
	public final static boolean isPresetUnlockedInLocalPrefs(Context context, String presetPaidId)
	{
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Reads the flag stored under "paidIdUnlocked_" plus the given id; an absent flag means
        // locked.
        return prefs.getBoolean("paidIdUnlocked_" + presetPaidId, false);
	}
	
	public static AlertDialog showSyncDialog(Activity activity, boolean dissmissable)
	{
		// A null caption keeps the header text from the popup_syncing layout.
		return showSyncDialog(activity, null, dissmissable); 
	}
	
	public static AlertDialog showSyncDialog(Activity activity, String caption, boolean dissmissable)
	{
		AlertDialog.Builder syncDialog = new AlertDialog.Builder(activity);
		ViewGroup syncPopup = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.popup_syncing, null);
		syncDialog.setView(syncPopup);
		if (caption != null)
		{
			TextView captionTW = (TextView)syncPopup.findViewById(R.id.header);
			captionTW.setText(caption);
		}
		// dissmissable decides whether the user can cancel the dialog, for example with back. The
		// shown dialog is returned so the caller can dismiss it later.
		syncDialog.setCancelable(dissmissable);
		return syncDialog.show();
	}
	
	public static Bitmap downloadBitmap(String url) {
	      Bitmap bitmap;
	      try {
	         // Opens the URL and decodes what it returns. Any exception gives null, and so does
	         // content that BitmapFactory can't decode.
	         InputStream inputStream = (InputStream) new URL(url).getContent();
	         bitmap = BitmapFactory.decodeStream(inputStream);
	         inputStream.close();
	      } catch (Exception e) {
	         bitmap = null;
	      }
	      return bitmap;
	}
	
	public static String getODIN1(Context context)
	{
		// Reads the "android_id" setting and returns its SHA-1 as 40 lowercase hex characters.
		String android_id = Settings.System.getString(context.getContentResolver(), "android_id"); 
		return SHA1(android_id);
	}
	
	private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            // Each byte yields two hex digits, high nibble first. The do-while runs twice
            // (two_halfs 0, then 1), the second time on the low nibble. The & 0x0F drops the sign
            // bits that a negative byte carries when widened to int. 0xAB gives "ab" and 0x05
            // gives "05", so the output is twice the input length.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 	
	
	private static String SHA1(String text) { 
        MessageDigest md;
        try {
			md = MessageDigest.getInstance("SHA-1");
        
	        // ISO-8859-1 maps each character to one byte, so text.length() matches the byte count
	        // for text in that charset.
	        md.update(text.getBytes("iso-8859-1"), 0, text.length()); 
	        byte[] sha1hash = md.digest();
	        return convertToHex(sha1hash);
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		} 
    }
	
	
	public static Bitmap decodeSampledBitmapFromImputStream(Context context, String fileName, int reqWidth)
	{
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    // The first pass only fills outWidth and outHeight; it allocates no pixels.
		    options.inJustDecodeBounds = true;
		    
		    FileInputStream fis = context.openFileInput(fileName);
		    
		    BitmapFactory.decodeStream(fis, null, options);

		    // Calculate inSampleSize
		    options.inSampleSize = calculateInSampleSize(options, reqWidth);

		    // Decode bitmap with inSampleSize set
		    options.inJustDecodeBounds = false;
		    
		    // The file is opened a second time because the bounds pass consumed the first stream.
		    // The method returns null when the file isn't in the app's files directory.
		    return BitmapFactory.decodeStream(context.openFileInput(fileName), null, options);
	    }
		catch (FileNotFoundException ex) {
			return null;
		}
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth)
	{
	    // Raw width of image
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    // Example: width 1000 and reqWidth 200 give halfWidth 500. Both 500/1 and 500/2 are at
	    // least 200, so the size doubles to 4, and 500/4 = 125 ends the loop. The decoded width of
	    // 250 stays above reqWidth. Widths not above reqWidth keep a size of 1.
	    if (width > reqWidth) {
	
	        // Calculate ratios of width
	        final int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps width larger
	        // than the requested width
	        while ((halfWidth / inSampleSize) >= reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    
	    return inSampleSize;
	}
}
