/*
 * Immutable record of one update entry, filled in by parseUrl from a JSON item.
 */
package com.evlarix.xbox.dynamic.data

data class UpdateData(
    val name: String,
    val type: String,
    val ver: String,
    val sign: String,
    val url: String
)
