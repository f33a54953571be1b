/*
 * Turns an UpdateParse's JSON array into UpdateData records, taking sign and url from each item
 * and deriving name, type and version from the file name in its URL.
 */
@file:JvmName("UpdateDataKt")

package com.evlarix.xbox.dynamic.data

import com.evlarix.xbox.dynamic.utils.XBoxUtils
import com.evlarix.xbox.sdk.utils.Logger
import org.json.JSONObject

fun UpdateResult.toData(): Array<UpdateData>? {
    var result: Array<UpdateData>? = null
    when (this) {
        is UpdateParse -> data?.let { data ->
            val array = ArrayList<UpdateData>()
            for (index in 0 until data.length()) {
                val item = data.optJSONObject(index)
                // Items that are not objects or lack sign or url are logged and skipped, so the
                // result can be shorter than the input.
                if (item != null && item.has("sign") && item.has("url")) {
                    array.add((item.parseUrl()))
                } else {
                    Logger.w("There is dirty data $item.")
                }
            }
            result = array.toTypedArray()
        }
    }
    // Stays null when the data array is null, and is an empty array when no item passes.
    return result
}

private fun JSONObject.parseUrl(): UpdateData {
    val sign = optString("sign")
    val url = optString("url")
    val fileName = XBoxUtils.getFileNameByUrl(url)
    val name = XBoxUtils.getNameByFileName(fileName)
    val type = XBoxUtils.getTypeByFileName(fileName)
    val ver = XBoxUtils.getVerByFileName(fileName)
    return UpdateData(name, type, ver, sign, url)
}
