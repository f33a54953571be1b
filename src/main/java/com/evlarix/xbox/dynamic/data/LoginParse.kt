/*
 * Wraps the login JSON object that LoginResult.toData reads its fields from.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONObject

class LoginParse(val data: JSONObject) : LoginResult()
