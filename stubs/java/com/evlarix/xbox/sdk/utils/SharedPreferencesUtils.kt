// Stand-in for the XBox SDK's SharedPreferencesUtils: one preferences file of the plug-in.
package com.evlarix.xbox.sdk.utils

import android.content.Context

class SharedPreferencesUtils(context: Context) {
    private val sp = context.getSharedPreferences("evlarix_xbox", Context.MODE_PRIVATE)

    fun read(key: String, default: String?): String? = sp.getString(key, default)

    fun write(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun readBol(key: String, default: Boolean): Boolean = sp.getBoolean(key, default)

    fun writeBol(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
}
