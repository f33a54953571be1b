// Stand-in for the XBox SDK's ResManager: the plug-in's resources looked up by name.
package com.evlarix.xbox.sdk.core

import androidx.core.content.ContextCompat
import com.evlarix.xbox.sdk.utils.Utils

object ResManager {
    enum class TYPE(val defType: String) { STRING("string"), COLOR("color") }

    private fun id(name: String, type: TYPE): Int =
        Utils.getContext()!!.let { it.resources.getIdentifier(name, type.defType, it.packageName) }

    fun getString(name: String): String = Utils.getContext()!!.getString(id(name, TYPE.STRING))

    // a colour's value; any other type: its resource id
    fun getIdentifier(name: String, type: TYPE): Int = when (type) {
        TYPE.COLOR -> ContextCompat.getColor(Utils.getContext()!!, id(name, type))
        else -> id(name, type)
    }
}
