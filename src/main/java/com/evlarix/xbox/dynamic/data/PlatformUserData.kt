/*
 * Plain value record of a platform user's profile, where only the minion list and the receipt may
 * be null and every other field is required.
 */
package com.evlarix.xbox.dynamic.data

data class PlatformUserData(
    val agent: Int,
    val level: Int,
    val sex: Int,
    val upper: Int,
    val idCardChecked: Boolean,
    val uuid: String,
    val minion: List<PlatformMinionData>?,
    val head: String,
    val gold: Int,
    val uid: Int,
    val mbl: String,
    val inviteUrl: String,
    val nickname: String,
    val isBan: Int,
    val receipt: PlatformReceiptData?,
    val power: Int,
    val vip: Int,
    val exp: Int,
    val cash: Int,
    val account: String,
    val coin: Int
)
