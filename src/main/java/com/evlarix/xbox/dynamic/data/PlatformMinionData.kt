/*
 * Immutable value holder for one profile record, with generated equals, hashCode, toString and
 * copy.
 */
package com.evlarix.xbox.dynamic.data

data class PlatformMinionData(
    val uid: Int,
    val level: Int,
    val nickname: String,
    val vip: Int,
    val headPic: String,
    val uuid: String,
)
