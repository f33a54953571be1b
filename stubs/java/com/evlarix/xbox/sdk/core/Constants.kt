// Stand-in for the XBox SDK's Constants that the plug-in reads.
package com.evlarix.xbox.sdk.core

object Constants {
    const val VERSION = "2.0.0"
    const val DYNAMIC_ENCRYPTED_SUFFIX = ".xbd"
    const val XBOX_DYNAMIC_DIR = "xxgame/dynamic"
}
