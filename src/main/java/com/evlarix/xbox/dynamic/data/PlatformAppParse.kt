/*
 * Carries a nullable platform object; a null value produces an empty map.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONObject

class PlatformAppParse(val platform: JSONObject?) : PlatformAppResult()
