/*
 * Converts a ResResult into HttpData. A parsed body yields its own code and payload, and every
 * other case yields FAIL with a fixed message and null data.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONObject

fun ResResult.toData(): HttpData<out JSONObject?> {
    return when (this) {
        is ResParse -> {
            if (json.has("code")) {
                // If "code" holds a value that is not an int, it falls back to -1, so the result
                // is treated as a failure.
                val code = json.optInt("code", HttpData.HTTP_RES_STATUS.FAIL.code)
                val msg = json.optString("msg")
                if (code == HttpData.HTTP_RES_STATUS.SUCCESS.code) {
                    // On success the server's msg is replaced by "success". Data is null when
                    // "data" is missing or is not an object.
                    HttpData(
                        code,
                        "success",
                        json.optJSONObject("data")
                    )
                } else {
                    HttpData(code, msg, null)
                }
            } else {
                // 整个json结构不正确
                HttpData(HttpData.HTTP_RES_STATUS.FAIL.code, "Parse data error!", null)
            }
        }
        is ResError -> HttpData(HttpData.HTTP_RES_STATUS.FAIL.code, "Req timeout!", null)
    }
}
