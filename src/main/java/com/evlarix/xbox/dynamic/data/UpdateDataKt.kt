/*
 * Turns the parsed update array into UpdateData entries, keeping only objects that carry both sign
 * and url and logging the rest. parseUrl derives name, type and version from the URL's file name
 * through XBoxUtils.
 */
@file:JvmName("UpdateDataKt")

package com.evlarix.xbox.dynamic.data

import com.evlarix.xbox.dynamic.utils.XBoxUtils
import com.evlarix.xbox.sdk.utils.Logger
import org.json.JSONObject

fun UpdateResult.toData(): Array<UpdateData>? =
    when (this) {
        is UpdateParse -> {
            val arr = this.data
            // A missing array gives null, whereas an array with no valid entries gives an empty
            // array.
            if (null != arr) {
                val list = mutableListOf<UpdateData>()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i)
                    // Non-object elements give a null item and are logged as dirty too.
                    if (item != null && item.has("sign") && item.has("url")) {
                        list.add(parseUrl(item))
                    } else {
                        Logger.w("There is dirty data ${item}.")
                    }
                }
                list.toTypedArray()
            } else {
                null
            }
        }
    }

private fun UpdateResult.parseUrl(item: JSONObject): UpdateData {
    val urlSign = item.optString("sign")
    val url = item.optString("url")
    val content = item.optString("content")
    val fileName = XBoxUtils.getFileNameByUrl(url)
    val name =
        XBoxUtils
            .getNameByFileName(fileName)
    val type =
        XBoxUtils
            .getTypeByFileName(fileName)
    val ver =
        XBoxUtils
            .getVerByFileName(fileName)
    return UpdateData(name, type, ver, urlSign, url, content)
}
