package com.evlarix.xbox.dynamic.core

enum class PLATFORM_TYPE(val type: String) {
    /**
     * 微信
     */
    WECHAT("wechat"),
    /**
     * Google
     */
    GOOGLE("google");



    companion object {
        /**
         * 根据 [abbreviation] 获取对应的平台类型
         */
        fun valueOfType(abbreviation: String): PLATFORM_TYPE? {
            return values().firstOrNull { it.type == abbreviation }
        }
    }
}
