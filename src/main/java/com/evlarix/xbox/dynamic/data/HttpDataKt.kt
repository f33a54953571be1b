/*
 * Maps a ResResult onto HttpData. A parsed body with a code field keeps its code and message, and
 * on success its data object. A body without code becomes FAIL, and a request error becomes
 * TIMEOUT, each with a message looked up through ResManager.
 */
@file:JvmName("HttpDataKt")

package com.evlarix.xbox.dynamic.data

import com.evlarix.xbox.sdk.core.ResManager
import org.json.JSONObject

fun ResResult.toData(): HttpData<out JSONObject?> =
    when (this) {
        is ResParse -> {
            if (json.has("code")) {
                // has() has already passed, so the -1 default applies only to a non-numeric code,
                // which then reads as FAIL.
                val code = json.optInt("code", -1)
                val msg = json.optString("msg")
                if (code == HttpData.HTTP_RES_STATUS.SUCCESS.code) {
                    val data = json.optJSONObject("data")
                    HttpData(
                        code = HttpData.HTTP_RES_STATUS.SUCCESS.code,
                        msg = "success",
                        data = data
                    )
                } else {
                    HttpData(
                        code = code,
                        msg = msg,
                        data = null
                    )
                }
            } else {
                HttpData(
                    code = HttpData.HTTP_RES_STATUS.FAIL.code,
                    msg = ResManager.getString("xbox_http_parse_error"),
                    data = null
                )
            }
        }
        is ResError ->
            HttpData(
                code = HttpData.HTTP_RES_STATUS.TIMEOUT.code,
                msg = ResManager.getString("xbox_http_request_error"),
                data = null
            )
    }
