/*
 * Result variant carrying the raw user JSON object, visible only inside its module.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONObject

internal class PlatformUserDataParse(val user: JSONObject) : PlatformUserDataResult()
