/*
 * Builds a map from each PLATFORM_TYPE type key to its appid, taking only the platforms present in
 * the parsed platform JSON.
 */
@file:JvmName("PlatformAppDataKt")

package com.evlarix.xbox.dynamic.data

import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE

fun PlatformAppResult.toData(): MutableMap<String, PlatformAppData> =
    when (this) {
        is PlatformAppParse -> {
            val map = mutableMapOf<String, PlatformAppData>()
            PLATFORM_TYPE.entries.forEach {
                val platformData = platform
                // A null platform object yields an empty map rather than null.
                if (null != platformData && platformData.has(it.type)) {
                    val item = platformData.getJSONObject(it.type)
                    map[it.type] = PlatformAppData(item.optString("appid"))
                }
            }
            map
        }
    }
