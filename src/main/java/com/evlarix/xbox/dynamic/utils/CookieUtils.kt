package com.evlarix.xbox.dynamic.utils

import com.tencent.smtt.sdk.CookieManager

class CookieUtils {
    companion object {
        @Volatile
        private var instance: CookieUtils? = null

        fun getInstance(): CookieUtils = instance ?: synchronized(CookieUtils::class.java) {
            instance ?: CookieUtils().also { instance = it }
        }
    }

    /**
     * 把 webview 的 cookie 写入存储
     */
    fun store() {
        CookieManager.getInstance().flush()
    }
}
