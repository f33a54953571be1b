/*
 * Immutable value holder of area, name, mobile and addr; mobile is a Long, so leading zeros or a
 * plus sign cannot be kept.
 */
package com.evlarix.xbox.dynamic.data

data class PlatformReceiptData(
    val area: String,
    val name: String,
    val mobile: Long,
    val addr: String,
)
