/*
 * Holds request retry and timeout settings, a file age limit, the version, and paths and names
 * stored as Base64 text that is decoded to UTF-8 once, when the object initializes.
 */
package com.evlarix.xbox.dynamic.core

import android.util.Base64

import kotlin.text.Charsets

object Constants {
    const val REQ_TRY_COUNT = 3
    const val REQ_TIMEOUT = 5000
    const val READ_OAID_TIMEOUT = 3000
    /**
     * Three days in milliseconds: 3*24*60*60 = 259,200, times 1000L gives 259,200,000 as a Long.
     */
    const val MAX_FILE_AGE = 3 * 24 * 60 * 60 * 1000L
    val VERSION: String = "1.7.0"
    val SECURITY_KEY = "eHhnYW1lIHhib3ggeHVrb25n"
    val DOWNLOAD_DIR = "eHhnYW1lLnhib3g=".base64Decode()
    val XBOX_PRIVATE_DIR = "eHhnYW1lL3hib3g=".base64Decode()
    val H5_DEFAULT_URL = "aHR0cHM6Ly9kZXYuYm94Lnh4eXguY24=".base64Decode()
    val EVLARIX_XBOX_LOG_DEBUG_FILE_NAME = "eHhnYW1lLnhib3g=".base64Decode()
    val JS_BRIDGE_NAMESPACE = "WFhHYW1lLnhib3g=".base64Decode()
    private val ASSETS_CONFIG_DIR = "eHhnYW1l".base64Decode()
    private val XBOX_CONFIG_FILE_NAME = "eGJveF9jb25maWcuanNvbg==".base64Decode()
    internal val XBOX_APP_FILE_NAME = "eGJveF9hcHAuanNvbg==".base64Decode()
    /**
     * The directory and file name must be declared above this line, because object properties
     * initialize in order.
     */
    val XBOX_CONFIG_PATH = "$ASSETS_CONFIG_DIR/$XBOX_CONFIG_FILE_NAME"
    val XBOX_APP_PATH = "$ASSETS_CONFIG_DIR/$XBOX_APP_FILE_NAME"
    val DEFAULT_DNS = "aHR0cHM6Ly9wcm8uYm94Lnh4eXguY24=".base64Decode()
    val DEV_DEFAULT_DNS = "aHR0cHM6Ly90c3QuYm94Lnh4eXguY24=".base64Decode()
    val DEV_DNS_KEY ="WEJveERFVg==".base64Decode()
    /**
     * These four share one decoded value.
     */
    val REQ_OAID_CERT_PEM_URL = "YXBp".base64Decode()
    val REQ_LOGIN_URL = "YXBp".base64Decode()
    val REQ_UPLOAD_CRASH_URL = "YXBp".base64Decode()
    val REQ_WX_LOGIN_URL = "YXBp".base64Decode()
    val OAID_CERT_PEM_FILE_NAME = "b2FpZF9jZXJ0LnBlbQ==".base64Decode()

    // Base64 text to a UTF-8 string
    private fun String.base64Decode(): String =
        String(Base64.decode(this, Base64.DEFAULT), Charsets.UTF_8)
}
