/*
 * Wraps an HTTP reply's code, message and optional payload, with a derived success or failure
 * status.
 */
package com.evlarix.xbox.dynamic.data

data class HttpData<T>(
    val code: Int,
    val msg: String,
    var data: T?,
    val status: HTTP_RES_STATUS = if (code == HTTP_RES_STATUS.SUCCESS.code) HTTP_RES_STATUS.SUCCESS else HTTP_RES_STATUS.FAIL
) {
    enum class HTTP_RES_STATUS(val code: Int) {
        SUCCESS(0),
        FAIL(-1);
    }
}
