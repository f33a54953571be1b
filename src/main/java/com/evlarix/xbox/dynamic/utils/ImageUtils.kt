/*
 * Sorts file names into image types by their extension and converts between bitmaps, PNG bytes and
 * Base64 strings. isImage and getImageInfo both read the lower-cased text after the last dot and
 * check it against TYPES. Any type added to TYPES also needs a branch in getImageInfo, or its mime
 * type comes back as an empty string.
 */
package com.evlarix.xbox.dynamic.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageUtils {

    /**
     * Extensions are stored in lower case without the dot, and matching ignores case because input
     * is lower-cased first.
     */
    val TYPES = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

    fun isImage(fileName: String): Boolean {
        // A name without a dot gives "", which is not in TYPES. "a.tar.PNG" gives "png".
        val extName = fileName.substringAfterLast(".", "").lowercase()
        return TYPES.contains(extName)
    }

    fun getImageInfo(fileName: String): Pair<String, String>? {
        if (!isImage(fileName)) return null

        var mineType = ""
        val extName = fileName.substringAfterLast(".", "").lowercase()
        // The base name keeps any path and earlier dots, so "photos/a.b.JPG" becomes
        // ("photos/a.b", "image/jpeg").
        val baseName = fileName.substringBeforeLast(".")
        when (extName) {
            "jpg", "jpeg" -> {
                mineType = "image/jpeg"
            }
            "png" -> {
                mineType = "image/png"
            }
            "gif" -> {
                mineType = "image/gif"
            }
            "bmp" -> {
                mineType = "image/bmp"
            }
            "webp" -> {
                mineType = "image/webp"
            }
        }

        return Pair(baseName, mineType)
    }

    /**
     * Only png and webp keep their own format. Every other extension, including gif and bmp, falls
     * back to JPEG.
     */
    fun bitmapCompressFormat(fileName: String): Bitmap.CompressFormat {
        var result = Bitmap.CompressFormat.JPEG
        val extName = fileName.substringAfterLast(".", "").lowercase()
        when (extName) {
            "png" -> {
                result = Bitmap.CompressFormat.PNG
            }
            "webp" -> {
                result = Bitmap.CompressFormat.WEBP
            }
            else -> {
                result = Bitmap.CompressFormat.JPEG
            }
        }

        return result
    }

    fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        // Always encodes as lossless PNG whatever the source format was, and the quality value has
        // no effect for PNG. The bitmap is recycled only after compress, so the bytes are already
        // in output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
        if (needRecycle) {
            bmp.recycle()
        }
        val result = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun base64ToBitmap(base64Data: String): Bitmap? {
        if (base64Data.isEmpty()) { return null }
        var base64 = base64Data
        // Strips a data-URI prefix such as "data:image/png;base64,". Only the text between the
        // first comma and any second comma is kept.
        if (base64.contains(",")) {
            base64 = base64.split(",")[1]
        }
        // Invalid Base64 returns null instead of throwing. decodeByteArray also returns null when
        // the bytes are not an image it can decode.
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return null }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
