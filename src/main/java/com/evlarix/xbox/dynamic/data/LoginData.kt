/*
 * Holds the login session fields and the parsed update and platform data.
 */
package com.evlarix.xbox.dynamic.data

data class LoginData(
    val h5Url: String,
    val secret: String,
    val device: String,
    val updateData: Array<UpdateData>?,
    val platform: Map<String, PlatformAppData>?
)
