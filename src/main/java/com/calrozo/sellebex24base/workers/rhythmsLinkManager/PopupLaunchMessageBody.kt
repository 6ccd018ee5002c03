/*
 * Gson model of the popup content: title and message map locale codes to text, and buttons lists
 * dialog buttons.
 */
package com.calrozo.sellebex24base.workers.rhythmsLinkManager

import com.google.gson.annotations.SerializedName

data class PopupLaunchMessageBody(
  @SerializedName(value = "title") val title: Map<String, String>? = null,
  @SerializedName(value = "message") val message: Map<String, String>? = null,
  @SerializedName(value = "buttons") val buttons: List<PopupButton>? = null
)
