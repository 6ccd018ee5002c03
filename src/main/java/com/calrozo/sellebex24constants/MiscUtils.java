/*
 * Static helpers for UI sizing, time formatting, locale lookup, package checks and opening a store
 * page, plus a logging hook. Logging depends on a concrete subclass instance registered through
 * setInstance. Until one is registered, log writes only to the platform log. The formatting
 * helpers build zero-padded strings from integer milliseconds or seconds.
 */
package com.calrozo.sellebex24constants;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.util.HashMap;
import java.util.List;

public abstract class MiscUtils {

	public static int topMenuIncreasedSize = 0;

	public static float dpToPx(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
		return px;
	}

	/**
	 * Posting is skipped when the activity is null or finishing, so the runnable may never run.
	 */
	public static void runOnUiThread(Activity activity, Runnable runnable) {
		if(activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(runnable);
		}
	}

	private static MiscUtils miscUtils = null;

	public static void setInstance(MiscUtils miscUtilsInstance) {
		miscUtils = miscUtilsInstance;
	}
	
	/**
	 * Before setInstance, the message goes to the platform log and the remote flag is ignored.
	 * After it, both values are passed to the registered subclass.
	 */
	public static void log(String logString, boolean shouldBeLoggedRemotely) {
		if(miscUtils == null) {
			Log.e("DP24", "Trying to log while MiscUtils instance == null!");
			Log.d("DP24", logString);
		} else {
			miscUtils.crashlyticsLog(logString, shouldBeLoggedRemotely);
		}
	}
	
	protected abstract void crashlyticsLog(String logString, boolean shouldBeLoggedRemotely);
	
	public static int getScreenWidthInPixels(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
	
	public static int getScreenHeightInPixels(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	/**
	 * A fixed share of screen width; e.g. 1080 px wide gives 432.
	 */
	public static int getSparklesEffectSize(Activity activity) {
		return (int)(getScreenWidthInPixels(activity) / 2.5f);
	}

	/**
	 * matches requires the whole string to consist of characters from the class, with at least
	 * one; e.g. "a/b" fails because a slash is not in it.
	 */
	public static boolean checkFileNameString(String strToCheck) {
		String pattern = "[a-zA-Z0-9- .]+";
		return strToCheck.matches(pattern);
	}

	public static void logMemoryInfo() {
		// Values are whole megabytes, truncated by integer division.
		log("Max memory: " + Runtime.getRuntime().maxMemory()/ (1024 * 1024), false);
		log("Total memory: " + Runtime.getRuntime().totalMemory()/ (1024 * 1024), false);
		log("Free memory: " + Runtime.getRuntime().freeMemory()/ (1024 * 1024), false);
	}
	
	/**
	 * Minutes are folded back into seconds, so the output is total seconds then hundredths. 83456
	 * ms gives 83 and 456/10 = 45, i.e. "83.45"; 5070 ms gives "05.07".
	 */
	public static String msToSecMillisecTime(int milliseconds) {
		String result = "";
		
		int seconds = milliseconds/1000;
		int minutes = seconds / 60;
		
		seconds = seconds % 60 + minutes * 60;
		
		if(seconds < 10) {
			result += "0" + seconds + ".";
		} else {
			result += seconds + ".";
		}
		
		milliseconds = milliseconds % 1000;
		milliseconds = milliseconds/10;
		if(milliseconds < 10) {
			result += "0" + milliseconds;
		} else {
			result += milliseconds;
		}
		
		return result;
	}
	
	/**
	 * Minutes are not capped at 59: 3725 s gives "62:05".
	 */
	public static String secondsToTime(int s) {
		String result = "";
		
		int min = s / 60;
		
		if(min < 10) {
			result += "0" + min + ":";
		} else {
			result += min + ":";
		}
		
		int sec = s % 60;
		
		if(sec < 10) {
			result += "0" + sec;
		} else {
			result += sec;
		}
		
		return result;
	}
	
	/**
	 * Truncates to whole seconds: 125999 ms gives "02:05".
	 */
	public static String msToMinSecTime(int milliseconds) {
		String result = "";
		
		int seconds = milliseconds/1000;
		int minutes = seconds / 60;
		
		if(minutes < 10) {
			result += "0" + minutes + ":";
		} else {
			result += minutes + ":";
		}
		
		seconds = seconds % 60;
		
		if(seconds < 10) {
			result += "0" + seconds;
		} else {
			result += seconds;
		}
		
		return result;
	}

	/**
	 * Argument order does not matter. Exactly 24 hours (86400000 ms) does not count; only more
	 * does.
	 */
	public static boolean has24hoursPassed(long timeNew, long timeOld) {
		return Math.abs(timeNew - timeOld) > (24 * 3600000);
	}

	/**
	 * Matches the first two letters of the current language against the map keys. Returns that
	 * entry, else the "en" entry, else null, including for a null map. substring(0, 2) needs a
	 * language code of at least two characters.
	 */
	public static String getHashMapStringForCurrentLocale(HashMap<String, String> hashMap, Activity activity) {
		String retStr = null;
		String enStr = null;
		String currLocaleStr = activity.getResources().getConfiguration().locale.getLanguage().substring(0, 2);

		if(hashMap != null) {
			for (String s : hashMap.keySet()) {
				if(s.equals("en")) {
					enStr = hashMap.get(s);
				}
				if (s.equals(currLocaleStr)) {
					retStr = hashMap.get(s);
				}
			}
		}

		if(retStr == null) {
			if(enStr != null) {
				retStr = enStr;
			} else {
				retStr = null;
			}
		}
		return retStr;
	}

	/**
	 * Copies the current measured size into the layout params in place. Before layout both sizes
	 * read 0, so call it after the view has been laid out.
	 */
	public static void fixComponentSize(View v) {
		if(v != null) {
			v.getLayoutParams().width = v.getWidth();
			v.getLayoutParams().height = v.getHeight();
		}
	}

	/**
	 * On API 21 and later the theme is passed, so themed attributes in the drawable resolve.
	 */
	public static Drawable getDrawable(Context context, int drawableId) {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP){
			return context.getResources().getDrawable(drawableId, context.getTheme());
		} else{
			return context.getResources().getDrawable(drawableId);
		}
	}

	public static boolean isPresetUnlockedByBatchBonus(final Activity activity, final String presetId) {
		return true;
	}

	/**
	 * Strips any folder prefix and then the last extension: "a/b/song.mid" gives "song". A name
	 * with no dot makes lastIndexOf return -1, and substring then throws.
	 */
	public static String getFileNameWithoutExtension(String inputStr) {
		inputStr = inputStr.substring(inputStr.lastIndexOf("/") + 1, inputStr.length());
		inputStr = inputStr.substring(0, inputStr.lastIndexOf("."));

		return inputStr;
	}

	/**
	 * Passes the pool executor so tasks run side by side instead of one after another.
	 */
	public static void executeAsyncTaskParallel(AsyncTask<Void, Void, Boolean> asyncTask) {
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			//only executeOnExecutor starts task parallel on API 11+
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	/**
	 * True when at least one installed activity resolves the intent with MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentCallable(Activity activity, Intent intent) {
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager
				.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * A package without a launch intent counts as not installed here.
	 */
	public static boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packagename);
		if (intent == null) {
			return false;
		}
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Tries the market scheme first. If no app handles it, the same product page opens over HTTP
	 * in whatever handles web links.
	 */
	public static void navigateToGooglePlay(Activity activity, String productId) {
		Uri uri = Uri.parse("market://details?id=" + productId);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			activity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			MiscUtils.log("Exception: " + e.getMessage(), true);
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + productId)));
		}
	}
}
