/*
 * Maps login JSON into LoginData. Missing string keys become empty strings, and missing arrays or
 * objects are passed on as null to the nested parsers.
 */
package com.evlarix.xbox.dynamic.data

fun LoginResult.toData(): LoginData {
    return when (this) {
        is LoginParse -> {
            LoginData(
                data.optString("h5_url"),
                data.optString("aes_secret"),
                data.optString("device"),
                UpdateParse(data.optJSONArray("update_data")).toData(),
                PlatformAppParse(data.optJSONObject("platform")).toData()
            )
        }
    }
}
