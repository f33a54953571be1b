/*
 * Holds one platform's appid, which is empty when the entry has none.
 */
package com.evlarix.xbox.dynamic.data

data class PlatformAppData(
    val appid: String
)
