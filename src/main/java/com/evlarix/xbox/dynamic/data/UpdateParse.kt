/*
 * Update result wrapping a JSON array that may be null, in which case toData returns null.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONArray

class UpdateParse(val data: JSONArray?) : UpdateResult()
