/*
 * Wraps one HttpData whose JSON payload may be null as a login result; only code in the same
 * module can construct it.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONObject

class PlatformLoginParse internal constructor(
    val res: HttpData<out JSONObject?>,
) : PlatformLoginResult()
