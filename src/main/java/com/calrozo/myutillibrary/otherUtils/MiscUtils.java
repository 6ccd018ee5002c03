/*
 * Static helpers for an Android app: screen size and dp conversion, time formatting, locale lookup
 * in string maps, intents for the store and web pages, package and file-name checks, tinting, and
 * sampled decoding of large bitmaps. The class is abstract only for logging. An app subclass
 * implements crashlyticsLog and registers an instance with setInstance, after which log, and
 * logException and logMemoryInfo through it, forward every message to that instance. Before that,
 * log writes to Logcat with an error line noting the missing instance. topMenuIncreasedSize is a
 * shared public value added into getTopMenuSize, so setting it changes the menu size every caller
 * sees.
 */
package com.calrozo.myutillibrary.otherUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.calrozo.myutillibrary.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class MiscUtils {

    /**
     * The instance that log forwards to; null until setInstance is called, and replaced by each
     * later call.
     */
    private static MiscUtils miscUtils = null;

	public static int topMenuIncreasedSize = 0;

    public static int getScreenWidthInPixels(Activity activity)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    public static int getScreenHeightInPixels(Activity activity)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.heightPixels;
    }

    public static int getSparklesEffectSize(Activity activity)
    {
        // Two fifths of the screen width, truncated: a 1080-pixel-wide screen gives 432.
        return (int)(getScreenWidthInPixels(activity)/2.5f);
    }

    public static boolean has24hoursPassed(long timeNow, long timeBefore)
    {
        // 86400000 ms is 24 hours; the absolute difference makes the order of the two times
        // irrelevant, and a gap of exactly 24 hours still returns false.
        if (Math.abs(timeNow - timeBefore) > 86400000L)
            return true;

        return false;
    }

    public static String getHashMapStringForCurrentLocale(HashMap<String, String> description, Activity activity)
    {
        String descriptionString = null;
        String descriptionStringEn = null;
        // Only the first two letters of the language code are compared with the map keys.
        String systemLocaleString = activity.getResources().getConfiguration().locale.getLanguage().substring(0, 2);

        // A null map skips the search, and the method then returns null.
        if (description != null) {
            Iterator it = description.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // The English entry is kept as a fallback; when the device language is English,
                // both checks match the same key.
                if (key.equals("en")) {
                    descriptionStringEn = description.get(key);
                }

                if (key.equals(systemLocaleString)) {
                    descriptionString = description.get(key);
                }
            }
        }

        // The device language wins over English; with neither key present the result is null.
        if (descriptionString == null)
        {
            if (descriptionStringEn != null)
            {
                descriptionString = descriptionStringEn;
            }
            else {
                descriptionString = null;
            }
        }
        return descriptionString;
    }

    public static boolean isIntentCallable(Activity activity, Intent intent)
    {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category, the
        // ones startActivity can reach with an implicit intent.
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0) {
            return true;
        } else
            return false;
    }

    public static boolean isPresetUnlockedByBatchBonus(Activity activity, String paidPresetId)
    {
        // getPreferences is the activity's own private preferences file, so only bonus ids saved
        // through the same activity class are seen.
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);

        // Bonus ids are stored as one semicolon-separated string: "p1;p2" unlocks "p1" and "p2",
        // by exact, case-sensitive match only.
        String bonusPresetsString = settings.getString("batch_add_presets", "");

        if (!bonusPresetsString.equals("")) {
            String[] bonusPresets = bonusPresetsString.split(";");
            for (String bonusPreset : bonusPresets)
            {
                if (bonusPreset.equals(paidPresetId)) return true;
            }

        }

        return false;
    }

    public static void setInstance(MiscUtils instance)
    {
        miscUtils = instance;
    }

    /**
     * Without a registered instance the text goes to Logcat at debug level after an error line,
     * and writeToCustomLog is ignored; otherwise both arguments are passed to crashlyticsLog
     * unchanged.
     */
    public static void log(String text, boolean writeToCustomLog)
    {
        if (miscUtils == null)
        {
            Log.e("DP24", "Trying to log while MiscUtils instance == null!");
            Log.d("DP24", text);
        }
        else
        {
            miscUtils.crashlyticsLog(text, writeToCustomLog);
        }
    }

    public static void log(String text)
    {
        log(text, false);
    }

    public static void logException(Exception e)
    {
        // Exceptions always go to the custom log, as their string form only, without the stack
        // trace.
        log("Exception: " + e.toString(), true);
    }

    protected abstract void crashlyticsLog(String text, boolean writeToCustomLog);

    public static Drawable getDrawable(Context context, int id)
    {
        // From API 21 the drawable is resolved against the context's theme, so theme attributes
        // inside it take effect; older versions load it without a theme.
        if (Build.VERSION.SDK_INT >= 21) {
            return context.getResources().getDrawable(id, context.getTheme());
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    public static void logMemoryInfo()
    {
        // Dividing by 1048576 converts bytes to whole mebibytes, truncating.
        log("Max memory: " + Runtime.getRuntime().maxMemory()/1048576, false);
        log("Total memory: " + Runtime.getRuntime().totalMemory()/1048576, false);
        log("Free memory: " + Runtime.getRuntime().freeMemory()/1048576, false);
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Formats as mm:ss with at least two digits each; minutes are not split into hours, so 125
     * gives "02:05" and 6000 gives "100:00".
     */
    public static String secondsToTime(int secTime)
    {
        String res = "";
        int minutes = secTime/60;
        if (minutes < 10)
            res += "0" + minutes;
        else
            res += minutes;

        res += ":";

        int seconds = secTime%60;

        if (seconds < 10)
            res += "0" + seconds;
        else
            res += seconds;

        return res;
    }

    public static String msToMinSecTime(int msTime)
    {
        // Milliseconds are truncated to whole seconds first: 61999 gives "01:01".
        int secTime = msTime/1000;
        String res = "";
        int minutes = secTime/60;
        if (minutes < 10)
            res += "0" + minutes;
        else
            res += minutes;

        res += ":";

        int seconds = secTime%60;

        if (seconds < 10)
            res += "0" + seconds;
        else
            res += seconds;

        return res;
    }

    public static String msToMinSecMillisTime(int msTime)
    {
        int secTime = msTime/1000;
        String res = "";
        int minutes = secTime/60;
        if (minutes < 10)
            res += "0" + minutes;
        else
            res += minutes;

        res += ":";

        int seconds = secTime%60;

        if (seconds < 10)
            res += "0" + seconds;
        else
            res += seconds;

        res += ".";

        // Only hundredths are shown: 61234 gives "01:01.23".
        int ms = msTime%1000;
        ms = ms/10;

        if (ms < 10)
            res += "0" + ms;
        else
            res += ms;

        return res;
    }

    public static String msToMinSecMillisTime(long msTime)
    {
        // The long is narrowed to int, so values above Integer.MAX_VALUE wrap around before
        // formatting.
        return msToMinSecMillisTime((int) msTime);
    }

    public static String msToSecMillisecTime(int msTime)
    {
        int secTime = msTime/1000;

        String res = "";

        int minutes = secTime/60;
        // Minutes are folded back into seconds, so the output is total seconds: 75500 gives
        // "75.50".
        int seconds = secTime%60 + minutes*60;

        if (seconds < 10)
            res += "0" + seconds;
        else
            res += seconds;

        res += ".";

        int ms = msTime%1000;
        ms = ms/10;

        if (ms < 10)            res += "0" + ms;
        else
            res += ms;

        return res;
    }

    /**
     * Strips the directory and the last extension: "/a/b/x.tar.gz" gives "x.tar"; a name without a
     * dot ("mic_record", a pad's file name) is returned whole.
     */
    public static String getFileNameWithoutExtension(String path)
    {
        // With no slash, lastIndexOf returns -1 and the substring starts at 0, keeping the whole
        // string.
        int slashIndex = path.lastIndexOf("/");
        String tempString = path.substring(slashIndex+1, path.length());

        int pointIndex = tempString.lastIndexOf(".");

        return pointIndex < 0 ? tempString : tempString.substring(0, pointIndex);
    }

    static public void navigateToGooglePlay(Activity activity, String appPackage)
    {
        // The market scheme needs an installed store app; if none takes it, the catch retries with
        // the web address, which startActivity may also fail to resolve.
        Uri uri = Uri.parse("market://details?id=" + appPackage);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the launched activity off the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }

    static public void navigateToWebPage(Activity activity, String url)
    {
        Uri uri = Uri.parse(url);
        Intent goToWebPage = new Intent(Intent.ACTION_VIEW, uri);
        goToWebPage.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // No fallback here: if no app can view the url, startActivity throws
        // ActivityNotFoundException to the caller.
        activity.startActivity(goToWebPage);
    }

    static public void fixComponentSize(View component)
    {
        if (component != null) {
            // Pins the layout parameters to the current size; before the view is laid out getWidth
            // and getHeight are 0, and no new layout is requested here.
            component.getLayoutParams().width = component.getWidth();
            component.getLayoutParams().height = component.getHeight();
        }
    }

    public static boolean checkFileNameString(String s) {
        // The slash is not in this list; checkFileCanBeCreated rejects it separately.
        String forbiddenCharacters[] = {"|", "\\", "?", "*", "<", "\"", ":", ">"};

        for (String symbol : forbiddenCharacters)
        {
            if (s.contains(symbol))
                return false;
        }

        return true;
    }

    static public boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        // This is null when the package is missing or has no launcher entry, so an installed app
        // without a launcher activity also counts as not installed.
        Intent launch = pm.getLaunchIntentForPackage(packagename);
        boolean appExists = false;

        if (launch != null) {
            List<ResolveInfo> list = pm.queryIntentActivities(launch,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                appExists = true;
            }
        }

        return appExists;
    }

    static public void runOnUiThread(Activity activity, Runnable runnable)
    {
        // When the activity is null or finishing, the runnable is dropped without running.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }

    static public boolean doesFileExist(File[] files, String searchFile)
    {
        // Exact, case-sensitive match on the bare file name.
        for (File f : files)
        {
            if (f.getName().equals(searchFile))
                return true;
        }

        return false;
    }

    public static Bitmap readBitmapAtlasFromNodpiScaledForScreen(Context context, int resId, int defaultResolutionWidth)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int displayWidth = display.getWidth();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the image dimensions are read into options and no
        // pixels are allocated.
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        // Integer division: a default width of 2048 on a 720-pixel display gives 2, which stays 2
        // after rounding down to a power of two. A display wider than the default gives 0, which
        // becomes 1, the full size.
        int factor = defaultResolutionWidth / displayWidth;
        factor = findNearestPowerOf2(factor);
        options.inJustDecodeBounds = false;
        // A sample size of n decodes one pixel in n along each side, so 2 keeps a quarter of the
        // pixels.
        options.inSampleSize = factor;

        Log.e("TAG", "Sample factor is: " + factor + ", def: " + defaultResolutionWidth + ", real: " + displayWidth);
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public static int findNearestPowerOf2(int x)
    {
        // Returns the largest power of two not above x, with a minimum of 1: for 5 the loop goes
        // 2, 4, 8 and returns 4, and for 0 or 1 it returns 1 at once.
        int power2 = 2;

        while (power2 <= x)
        {
            power2 *= 2;
        }

        return power2/2;
    }

    public static int mixColor(int c1, int c2, float percent)
    {
        float r1 = Color.red(c1);
        float r2 = Color.red(c2);

        float g1 = Color.green(c1);
        float g2 = Color.green(c2);

        float b1 = Color.blue(c1);
        float b2 = Color.blue(c2);

        float a1 = Color.alpha(c1);
        float a2 = Color.alpha(c2);

        // percent weights c1 and 1 - percent weights c2, per channel including alpha, with
        // truncation: percent 0.25 with reds 200 and 100 gives 125.
        int r3 = (int) (r1 * percent + (1f-percent) * r2);
        int g3 = (int) (g1 * percent + (1f-percent) * g2);
        int b3 = (int) (b1 * percent + (1f-percent) * b2);
        int a3 = (int) (a1 * percent + (1f-percent) * a2);

        return Color.argb(a3, r3, g3, b3);
    }

    public static float convertDpToPixel(float dp, Context context)
    {
        // Multiplies by the density scale without rounding: 16 dp at density 2.0 gives 32.0.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px, Context context)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static void setViewBackgroundTint(View view, int color)
    {
        setViewBackgroundTint(view, ColorStateList.valueOf(color));
    }

    public static void setViewBackgroundTint(View view, ColorStateList colorStateList)
    {
        ViewCompat.setBackgroundTintList(view, colorStateList);
    }

    /**
     * Tints the drawable itself (mutated, so other users of the same resource keep their colour)
     * and returns the drawable to set.
     */
    public static Drawable tintDrawableCompat(Drawable drawable, int color)
    {
        return tintDrawableCompat(drawable, ColorStateList.valueOf(color));
    }

    public static Drawable tintDrawableCompat(Drawable drawable, ColorStateList colorStateList)
    {
        if (drawable == null)
            return null;
        // A null drawable returns null before any tinting. The wrapper may be a different object
        // from the drawable passed in, so callers must use the returned drawable.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colorStateList);
        return wrapped;
    }

    /**
     * From Lollipop on the progress bar takes its colour from the theme; before that the
     * indeterminate drawable is tinted here.
     */
    public static void tintProgressBarPreLollipop(ProgressBar progressBar, int color)
    {
        if (progressBar != null && Build.VERSION.SDK_INT < 21 && progressBar.getIndeterminateDrawable() != null) {
            // SRC_IN keeps the drawable's own alpha shape and replaces its colour with color.
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void hideSoftKeyboard(View view, Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token must come from a view attached to the window that currently has the keyboard;
        // a null view or missing service does nothing.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True when a file of this name can be written: the name has no forbidden characters and a
     * file of that name can be created (and is removed again) in the app's cache directory.
     */
    public static boolean checkFileCanBeCreated(String fileName, Context context)
    {
        // Cheap checks run before touching the disk: null, blank, any slash, and the characters
        // checkFileNameString rejects.
        if (fileName == null || fileName.trim().isEmpty() || fileName.contains("/") || !checkFileNameString(fileName))
            return false;

        File testDir = new File(context.getCacheDir(), "fileNameCheck");
        // The test directory is created on first use; if it can't be made, the name is reported as
        // unusable.
        if (!testDir.exists() && !testDir.mkdirs())
            return false;

        File testFile = new File(testDir, fileName);
        try {
            // createNewFile returns false when the file already exists, and exists() counts that
            // case as creatable. The file is deleted either way, and an IOException or other
            // failure for a name the file system refuses ends in the catch.
            boolean created = testFile.createNewFile() || testFile.exists();
            testFile.delete();
            return created;
        } catch (Exception e) {
            log("Can't create file " + fileName + ": " + e.toString(), false);
            return false;
        }
    }

    public static int getTopMenuBasicSize(Context context)
    {
        // Resolved to whole pixels from the dimension resource.
        return context.getResources().getDimensionPixelSize(R.dimen.ldp_top_menu_height);
    }

    /**
     * The top menu's height including the extra space given to it by topMenuIncreasedSize.
     */
    public static int getTopMenuSize(Context context)
    {
        return getTopMenuBasicSize(context) + topMenuIncreasedSize;
    }

    public static void executeAsyncTaskParallel(AsyncTask<Void, Void, Boolean> asyncTask)
    {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them as plain execute() does.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
