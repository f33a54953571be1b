/*
 * Ties each share type to a lowercase string and looks types up by that string.
 */
package com.evlarix.xbox.dynamic.core

enum class SHARE_TYPE(val type: String) {
    // 文本
    TEXT("text"),
    // 图片
    IMAGE("image"),
    // Web
    WEB("web");

    companion object {
        fun valueOfType(abbreviation: String): SHARE_TYPE? {
            // Only the argument is lowercased, so "IMAGE" finds IMAGE; unknown strings return
            // null.
            return entries.find { it.type == abbreviation.lowercase() }
        }
    }
}
