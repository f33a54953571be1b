/*
 * Result variant holding a non-null JSON object for callers to read.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONObject

class ResParse(val json: JSONObject) : ResResult()
