/*
 * Lists platform types and finds one by its type string.
 */
package com.evlarix.xbox.dynamic.core

// 平台类型
enum class PLATFORM_TYPE(val type: String) {

    // type
    WECHAT("wechat"),
    QQ("qq"),
    GOOGLE("google");

    companion object {
        fun valueOfType(abbreviation: String): PLATFORM_TYPE? {

            return PLATFORM_TYPE.entries.find {
                // Input is lowercased and stored types are lowercase, so case is ignored; null
                // when none match.
                it.type == abbreviation.lowercase()
            }

        }
    }
}
