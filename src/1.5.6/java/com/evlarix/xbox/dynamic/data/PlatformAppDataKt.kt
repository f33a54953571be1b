/*
 * Builds a map from platform type key to app id, using only keys that PLATFORM_TYPE defines.
 */
package com.evlarix.xbox.dynamic.data

import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE

fun PlatformAppResult.toData(): Map<String, PlatformAppData> {
    return when (this) {
        is PlatformAppParse -> {
            // A LinkedHashMap keeps the entries in PLATFORM_TYPE declaration order. A null
            // platform yields an empty map.
            val map = LinkedHashMap<String, PlatformAppData>()
            for (platformType in PLATFORM_TYPE.entries) {
                if (null != platform && platform.has(platformType.type)) {
                    map[platformType.type] = PlatformAppData(
                        platform.getJSONObject(platformType.type).optString("appid")
                    )
                }
            }
            map
        }
    }
}
