/*
 * Pairs a converted HttpData reply with an optional typed result, which is null by default.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONObject

data class HttpResData<T>(
    val res: HttpData<out JSONObject?>,
    val data: T? = null
)
