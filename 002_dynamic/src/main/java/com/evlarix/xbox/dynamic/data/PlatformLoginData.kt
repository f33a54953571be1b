package com.evlarix.xbox.dynamic.data

import org.json.JSONObject

data class PlatformLoginData(
    val token: String?,
    val user: PlatformUserData?,
    val res: HttpData<out JSONObject?>
)
