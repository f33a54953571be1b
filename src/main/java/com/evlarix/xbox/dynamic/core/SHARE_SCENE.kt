/*
 * Ties each share scene to an integer code and looks scenes up by that code.
 */
package com.evlarix.xbox.dynamic.core

enum class SHARE_SCENE(val type: Int) {
    // 分享场景:微信会话
    WX_SESSION(1),
    // 分享场景:微信朋友圈
    WX_TIMELINE(2),
    // 分享场景:QQ
    QQ(3);

    companion object {
        /**
         * Unmatched codes such as 0 or 4 return null.
         */
        fun valueOfType(abbreviation: Int): SHARE_SCENE? {
            return entries.find { it.type == abbreviation }
        }
    }
}
