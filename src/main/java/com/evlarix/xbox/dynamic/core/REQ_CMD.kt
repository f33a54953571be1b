package com.evlarix.xbox.dynamic.core

enum class REQ_CMD(val cmd: String) {
    /**
     * OAID 证书
     */
    OAID_CERT_PEM("11036"),
    /**
     * 登陆
     */
    LOGIN("11030"),
    /**
     * 日志
     */
    CRASH("11231"),
    /**
     * 微信登陆
     */
    WX_LOGIN("11014"),
    /**
     * GP 登陆
     */
    GP_LOGIN("11016")
    ;



    companion object {
        /**
         * 根据 [abbreviation] 获取对应的命令
         */
        fun valueOfCmd(abbreviation: String): REQ_CMD? {
            return values().firstOrNull { it.cmd == abbreviation }
        }
    }
}
