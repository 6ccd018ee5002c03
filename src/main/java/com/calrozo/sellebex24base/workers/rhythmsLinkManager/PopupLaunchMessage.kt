/*
 * Top-level Gson model of the cached config JSON, wrapping its launchMessage object.
 */
package com.calrozo.sellebex24base.workers.rhythmsLinkManager

import com.google.gson.annotations.SerializedName

data class PopupLaunchMessage(
  @SerializedName(value = "launchMessage") val launchMessage: PopupLaunchMessageBody? = null
)
