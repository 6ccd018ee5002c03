/*
 * Immutable preset record holding settings, media strings and a pad list; only paidPresetId and
 * price may be null.
 */
package com.calrozo.featurepresets.data.model

import androidx.annotation.Keep

@Keep
data class PresetConfig(
    val id: Int,

    val name: String,
    val orderBy: Int,
    val version: Int,
    val audioPreview: String,
    val videoPreview: String,
    val createdBy: String,
    val color: String,
    val sidechainLevel: Int,
    val sidechainAttack: Int,
    val sidechainRelease: Int,
    val popular: Int,
    val tempo: Int,
    val tags: String,
    val siteLink: String,
    val coverImage: String,
    val path: String,
    val description: Description,
    val padsInfo: List<PadInfo>,
    val paidPresetId: Int?,
    val price: Int?
) {

    /**
     * One entry of padsInfo, with its own id, filename, color and integer playFully and group
     * values.
     */
    @Keep
    data class PadInfo(
        val id: Int,
        val filename: String,
        val color: String,
        val playFully: Int,
        val group: Int
    )

    /**
     * Holds the preset text as two strings, en and ru.
     */
    @Keep
    data class Description(
        val en: String,
        val ru: String
    )
}
