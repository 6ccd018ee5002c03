/*
 * Gson holder for English and Russian text, read from the JSON keys "en" and "ru".
 */
package com.calrozo.sellebex24base.workers.rhythmsLinkManager

import com.google.gson.annotations.SerializedName

class PopupMultiLanguageText {
  @SerializedName("en")
  var localeEn: String? = null
  @SerializedName("ru")
  var localeRu: String? = null
}
