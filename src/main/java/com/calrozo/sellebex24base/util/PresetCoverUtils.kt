/*
 * Prepares square preset cover images. The first method opens the crop activity with a minimum
 * crop of coverImageSize per side. The next takes the centred square of a bitmap and scales it to
 * that size. The last saves a cover as a PNG inside a preset's folder.
 */
package com.calrozo.sellebex24base.util

import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

object PresetCoverUtils {
    /**
     * Side length in pixels, used both as the minimum crop size and as the final cover size.
     */
    private const val coverImageSize = 180

    fun startLoadPresetCoverBitmapActivity(activity: AppCompatActivity) {
        val cropImageView = CropImage
            .activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .setMinCropResultSize(coverImageSize, coverImageSize)

        cropImageView.start(activity)
    }

    /**
     * Takes the centred square whose side is the shorter dimension. Example: 400x300 gives an x
     * offset of 200-150 = 50, so a 300x300 square at (50,0) is cut and then scaled to 180x180.
     */
    fun cropBitmapForPresetCover(srcBmp: Bitmap): Bitmap {
        val dstBmp: Bitmap
        if (srcBmp.width >= srcBmp.height) {
            dstBmp = Bitmap.createBitmap(
                srcBmp, srcBmp.width / 2 - srcBmp.height / 2, 0, srcBmp.height, srcBmp.height
            )
        } else {
            dstBmp = Bitmap.createBitmap(
                srcBmp, 0, srcBmp.height / 2 - srcBmp.width / 2, srcBmp.width, srcBmp.width
            )
        }
        return Bitmap.createScaledBitmap(dstBmp, coverImageSize, coverImageSize, true)
    }

    fun replacePresetCover(preset: File, cover: Bitmap): Boolean {
        return try {
            // Overwrites presetCover.png in the preset directory. PNG is lossless, so the quality
            // value is ignored. Only FileNotFoundException is turned into false; other IO errors
            // propagate.
            FileOutputStream(File(preset, "presetCover.png").absolutePath).use { out ->
                cover.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            true
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            false
        }
    }
}
