package com.evlarix.xbox.dynamic.core

import android.util.Base64
import kotlin.text.Charsets

/**
 * 配置相关信息
 */
object Constants {

    // 当前 static 版本, 也就是当前编译的版本
    val VERSION = "1.5.6"

    // 加密的 key 放到这里
    val SECURITY_KEY = "eHhnYW1lIHhib3ggeHVrb25n"

    // 下载目录
    val DOWNLOAD_DIR = Base64.decode("eHhnYW1lLnhib3g=", Base64.DEFAULT).toString(Charsets.UTF_8)

    // xbox sdk 存储目录
    val XBOX_PRIVATE_DIR = Base64.decode("eHhnYW1lL3hib3g=", Base64.DEFAULT).toString(Charsets.UTF_8)

    // 访问地址
    val H5_DEFAULT_URL = Base64.decode("aHR0cHM6Ly9kZXYuYm94Lnh4eXguY24=", Base64.DEFAULT).toString(Charsets.UTF_8)

    // debug 标记文件名
    val EVLARIX_XBOX_LOG_DEBUG_FILE_NAME  = Base64.decode("eHhnYW1lLnhib3g=", Base64.DEFAULT).toString(Charsets.UTF_8)

    // 访问的命名空间
    val JS_BRIDGE_NAMESPACE = Base64.decode("WFhHYW1lLnhib3g=", Base64.DEFAULT).toString(Charsets.UTF_8)

    // assets 根目录
    private val ASSETS_CONFIG_DIR = Base64.decode("eHhnYW1l", Base64.DEFAULT).toString(Charsets.UTF_8)
    // 配置文件名
    private val XBOX_CONFIG_FILE_NAME = Base64.decode("eGJveF9jb25maWcuanNvbg==", Base64.DEFAULT).toString(Charsets.UTF_8)
    // app 配置文件名
    internal val XBOX_APP_FILE_NAME = Base64.decode("eGJveF9hcHAuanNvbg==", Base64.DEFAULT).toString(Charsets.UTF_8)
    // 配置文件在 assets 下的路径
    val XBOX_CONFIG_PATH = "$ASSETS_CONFIG_DIR/$XBOX_CONFIG_FILE_NAME"
    // app 配置文件在 assets 下的路径
    val XBOX_APP_PATH = "$ASSETS_CONFIG_DIR/$XBOX_APP_FILE_NAME"
    // 默认 dns
    val DEFAULT_DNS = Base64.decode("aHR0cHM6Ly9wcm8uYm94Lnh4eXguY24=", Base64.DEFAULT).toString(Charsets.UTF_8)
    // 默认 dev dns
    val DEV_DEFAULT_DNS = Base64.decode("aHR0cHM6Ly90c3QuYm94Lnh4eXguY24=", Base64.DEFAULT).toString(Charsets.UTF_8)
    // 默认 dev dns Key
    val DEV_DNS_KEY = Base64.decode("WEJveERFVg==", Base64.DEFAULT).toString(Charsets.UTF_8)

    // 请求 OAID 证书的接口地址
    val REQ_OAID_CERT_PEM_URL = Base64.decode("YXBp", Base64.DEFAULT).toString(Charsets.UTF_8)

    // 请求登陆的接口地址
    val REQ_LOGIN_URL = Base64.decode("YXBp", Base64.DEFAULT).toString(Charsets.UTF_8)

    // 上传日志的接口地址
    val REQ_UPLOAD_CRASH_URL = Base64.decode("YXBp", Base64.DEFAULT).toString(Charsets.UTF_8)

    // 微信登陆的接口地址
    val REQ_WX_LOGIN_URL = Base64.decode("YXBp", Base64.DEFAULT).toString(Charsets.UTF_8)

    // 证书文件名
    val OAID_CERT_PEM_FILE_NAME = Base64.decode("b2FpZF9jZXJ0LnBlbQ==", Base64.DEFAULT).toString(Charsets.UTF_8)

    const val READ_OAID_TIMEOUT: Int = 3000  // 读取OAID的超时时间 毫秒

    const val REQ_TIMEOUT: Int = 5000  // 每个请求的超时时间 毫秒

    const val REQ_TRY_COUNT: Int = 3

    // 文件最大保留时长 毫秒 (30 天)
    const val MAX_FILE_AGE: Long = 1000L * 60 * 60 * 24 * 30

}
