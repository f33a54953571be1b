package com.evlarix.xbox.dynamic.utils

import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.sdk.utils.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object HttpUtils {
    var connectTimeout = Constants.REQ_TIMEOUT
    var readTimeout = Constants.REQ_TIMEOUT

    fun get(url: String, version: String): InputStream = request(url, null, version)

    fun post(url: String, body: ByteArray, version: String): InputStream = request(url, body, version)

    // 不抛异常: 失败时返回空流, 由调用方解析为请求失败
    private fun request(url: String, body: ByteArray?, version: String): InputStream {
        var con: HttpURLConnection? = null
        return try {
            con = URL(url).openConnection() as HttpURLConnection
            con.connectTimeout = connectTimeout
            con.readTimeout = readTimeout
            con.setRequestProperty("version", version)
            if (body != null) {
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(body) }
            }
            val stream = if (con.responseCode < 400) con.inputStream else con.errorStream
            ByteArrayInputStream(stream?.use { it.readBytes() } ?: ByteArray(0))
        } catch (e: Throwable) {
            Logger.e("req $url: ${e.message}")
            ByteArrayInputStream(ByteArray(0))
        } finally {
            con?.disconnect()
        }
    }
}
