/*
 * Wraps a reply's code, message and payload; status defaults from the code, and isOk defaults from
 * status.
 */
package com.evlarix.xbox.dynamic.data

data class HttpData<T>(
    val code: Int,
    val msg: String,
    var data: T?,

    val status: HTTP_RES_STATUS =
        when (code) {
            /**
             * Codes other than 0, -1 or -2 map to FAIL, so code 5 gives isOk false.
             */
            HTTP_RES_STATUS.SUCCESS.code -> HTTP_RES_STATUS.SUCCESS
            HTTP_RES_STATUS.FAIL.code -> HTTP_RES_STATUS.FAIL
            HTTP_RES_STATUS.TIMEOUT.code -> HTTP_RES_STATUS.TIMEOUT
            else -> HTTP_RES_STATUS.FAIL
        },

    val isOk: Boolean = status == HTTP_RES_STATUS.SUCCESS
) {
    enum class HTTP_RES_STATUS(val code: Int) {
        SUCCESS(0),
        FAIL(-1),
        TIMEOUT(-2),
    }
}
