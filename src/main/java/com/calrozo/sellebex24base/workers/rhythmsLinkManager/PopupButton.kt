/*
 * Gson model of one dialog button: titles keyed by locale, a style, and an optional link.
 */
package com.calrozo.sellebex24base.workers.rhythmsLinkManager

import com.google.gson.annotations.SerializedName

class PopupButton(
  @SerializedName(value = "title") val title: Map<String, String>? = null,
  @SerializedName(value = "style") val style: String? = null,
  @SerializedName(value = "url") val url: String? = null
)
