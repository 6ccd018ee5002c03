/*
 * Downloads a JSON popup config in the background, caches it in private SharedPreferences, and
 * later builds an AlertDialog from that cached copy. The UpdatePopupConfig task fetches the text
 * and stores it under PARAM_POPUP_CONFIG, and showPopup parses that key with Gson, picks a locale
 * and adds buttons. The two paths share data only through that preference, so a popup reflects the
 * last finished download.
 */
package com.calrozo.sellebex24base.workers.rhythmsLinkManager

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask

import com.google.gson.Gson
import com.calrozo.myutillibrary.otherUtils.MiscUtils

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

//all popup logic is contained in this class
//1. downloading popup config in background
//2. showing popup
class RhythmsLinkManager(val app: Application) {
  /**
   * Set before the dialog is built, so a popup that fails partway still blocks further attempts
   * from this instance.
   */
  private var isPopupShowThisSession = false
  /**
   * Once assigned it is never cleared, so each manager starts at most one download.
   */
  private var runningTask: AsyncTask<Any, Any, Any>? = null

  companion object {
    const val RHYTHMS_PACKAGE_NAME = "com.example.rhythms"
    @JvmField var POPUP_CONFIG_PATH = "https://storage.configs.example/config/app/android.app.launch_message_config_v1.txt"
    //SP - SharedPreferences names
    const val SP_POPUP_CONFIG_NAME = "RhythmsPopupManager_SP_POPUP_CONFIG_NAME"
    const val PARAM_POPUP_CONFIG = "RhythmsPopupManager_PARAM_POPUP_CONFIG"
  }

  inner class UpdatePopupConfig: AsyncTask<Any, Any, Any>() {
    var mConfig: String? = null

    override fun doInBackground(vararg request: Any?): Any ?{
      mConfig = downloadConfigAsString()
      return null
    }

    /**
     * A null result from an I/O error leaves the cached config untouched. An empty string from a
     * non-200 response overwrites it, and getPopupConfig then reads that as no config.
     */
    override fun onPostExecute(r: Any?) {
      if (mConfig != null){
        val sp = app.getSharedPreferences(SP_POPUP_CONFIG_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(PARAM_POPUP_CONFIG, mConfig)
        editor.apply()
      }
    }
  }

  fun updatePopupConfig(){
    if (runningTask != null){
      return
    }
    // When the package named by RHYTHMS_PACKAGE_NAME is installed, no download starts and any
    // cached config stays.
    if (isRhythmsAppInstalled(app)){
      return
    }

    runningTask = UpdatePopupConfig()
    runningTask!!.execute()
  }

  fun showPopup(activity: Activity): Boolean {
    try {
      val popupConfig = getPopupConfig()
      if (popupConfig != null && popupConfig.launchMessage != null
              && isConfigValid(popupConfig) && !isPopupShowThisSession){
        isPopupShowThisSession = true

        // The locale is chosen from the title's keys only; message and button titles use the same
        // code and yield null where a map lacks it.
        val locale = getLocaleCode(popupConfig.launchMessage.title!!.keys)

        var dialog = AlertDialog.Builder(activity)
                .setTitle(popupConfig.launchMessage.title[locale])
                .setMessage(popupConfig.launchMessage.message!![locale])

        addButtons(activity, dialog, popupConfig, locale)

        dialog.show()
        return true
      }
      return false
    } catch (e: Exception){
      // Gson syntax errors and null assertions along this path, such as a button without a title,
      // end here with false.
      MiscUtils.log("Error while parsing popup json: $e")
      return false
    }
  }

  private fun addButtons(activity: Activity, dialog: AlertDialog.Builder,
                         popupConfig: PopupLaunchMessage, locale: String){
    // The builder holds one positive and one negative button, so later ones replace earlier ones:
    // buttons [url A, url B, no-url C] show B and C.
    for (button in popupConfig.launchMessage!!.buttons!!) {
      if (button.url != null){
        dialog.setPositiveButton(button.title!![locale]) { _, _ ->
          navigateToWebPage(activity, button.url)
        }
      } else {
        dialog.setNegativeButton(button.title!![locale], NoOpOnClickListener)
      }
    }
  }

  private fun isConfigValid(popupConfig: PopupLaunchMessage): Boolean {
    return popupConfig.launchMessage?.title != null
        && popupConfig.launchMessage.message != null
        && popupConfig.launchMessage.buttons != null
  }

  /**
   * A device language of "ru" with keys {en, ru} gives "ru"; "de" falls back to "en" even when no
   * "en" key exists.
   */
  private fun getLocaleCode(availableLocales: Set<String>): String {
    var localeCode = Locale.getDefault().language
    if (!availableLocales.contains(localeCode)){
      localeCode = "en"
    }
    return localeCode
  }

  private fun getPopupConfig(): PopupLaunchMessage? {
    val sp = app.getSharedPreferences(SP_POPUP_CONFIG_NAME, Context.MODE_PRIVATE)

    // A missing key defaults to "{}", so before any download this returns null without parsing.
    val jsonPopupConfig = sp.getString(PARAM_POPUP_CONFIG, "{}")
    return if (jsonPopupConfig == null ||
        jsonPopupConfig == "" ||
        jsonPopupConfig == "{}"){
      null
    } else {
      Gson().fromJson(jsonPopupConfig, PopupLaunchMessage::class.java)
    }
  }

  /**
   * Returns the body with its lines joined and line breaks dropped, "" for any status other than
   * 200, or null after an I/O error.
   */
  private fun downloadConfigAsString(): String? {
    var conn: HttpURLConnection? = null
    try {
      val source = URL(POPUP_CONFIG_PATH)
      conn = source.openConnection() as HttpURLConnection
      val responseCode = conn.responseCode
      if (responseCode != HttpURLConnection.HTTP_OK) {
        return ""
      }

      val inputStream = BufferedInputStream(conn.inputStream)
      var line: String?
      var result = ""
      val rd = BufferedReader(InputStreamReader(inputStream))
      do {
        line = rd.readLine()
        if (line != null){
          result += line
        }
      } while ( line != null)

      inputStream.close()
      return result
    } catch (e: MalformedURLException) {
      e.printStackTrace()
    } catch (e: IOException) {
      e.printStackTrace()
    } finally {
      conn!!.disconnect()
    }
    return null
  }

  private fun navigateToWebPage(activity: Activity, url: String) {
    val friendlyUrl = if (url.startsWith("http://") || url.startsWith("https://"))
      url
    else
      "https://$url"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(friendlyUrl))
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
        Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
    activity.startActivity(intent)
  }

  private fun isRhythmsAppInstalled(context: Context): Boolean {
    return try {
      context.packageManager.getApplicationInfo(RHYTHMS_PACKAGE_NAME, 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }

  private fun launchRhythmsApp(callingActivity: Activity) {
    val packageManager = callingActivity.packageManager
    val i = packageManager.getLaunchIntentForPackage(RHYTHMS_PACKAGE_NAME)
    if (i != null) {
      callingActivity.startActivity(i)
    }
  }
}
