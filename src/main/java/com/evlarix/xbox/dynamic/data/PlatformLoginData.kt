/*
 * Turns a platform login HttpData into a token, a user profile and the original response. When the
 * status is FAIL, both token and user are null. Otherwise the token and the nested "user" object
 * are read from the response data. The user is converted field by field, and its "minion" array
 * and "receipt" object go through private wrapper classes and converters of their own.
 */
package com.evlarix.xbox.dynamic.data

import org.json.JSONArray
import org.json.JSONObject

data class PlatformLoginData(
    val token: String?,
    val user: PlatformUserData?,
    val res: HttpData<out JSONObject?>
)

fun PlatformLoginResult.toData(): PlatformLoginData = when (this) {
    is PlatformLoginParse -> {
        // Success with no "data" object still takes the else branch, where the safe calls leave
        // token and user null.
        if (res.status == HttpData.HTTP_RES_STATUS.FAIL) {
            PlatformLoginData(token = null, user = null, res = res)
        } else {
            PlatformLoginData(
                token = res.data?.optString("token"),
                user = res.data?.optJSONObject("user")?.let { PlatformUserDataParse(it).toData() },
                res = res
            )
        }
    }
}

private fun PlatformUserDataResult.toData(): PlatformUserData = when (this) {
    is PlatformUserDataParse -> {
        // Both calls return null when the key is missing or holds a different type; the helpers
        // below handle that null.
        val minion = user.optJSONArray("minion")
        val receipt = user.optJSONObject("receipt")
        // Also store these values under their camelCase keys
        user.put("idCardChecked", user.optBoolean("IdCardChecked"))
        user.put("inviteUrl", user.optString("invite_url"))
        PlatformUserData(
            agent = user.optInt("agent"),
            level = user.optInt("level"),
            sex = user.optInt("sex"),
            upper = user.optInt("upper"),
            idCardChecked = user.optBoolean("IdCardChecked"),
            uuid = user.optString("uuid"),
            minion = PlatformMinionDataParse(minion).toData(),
            head = user.optString("head"),
            gold = user.optInt("gold"),
            uid = user.optInt("uid"),
            mbl = user.optString("mbl"),
            inviteUrl = user.optString("invite_url"),
            nickname = user.optString("nickname"),
            isBan = user.optInt("isBan"),
            receipt = PlatformReceiptDataParse(receipt).toData(),
            power = user.optInt("power"),
            vip = user.optInt("vip"),
            exp = user.optInt("exp"),
            cash = user.optInt("cash"),
            account = user.optString("account"),
            coin = user.optInt("coin")
        )
    }
}

private fun PlatformMinionDataResult.toData(): List<PlatformMinionData> = when (this) {
    is PlatformMinionDataParse -> {
        val data = mutableListOf<PlatformMinionData>()
        // A null array gives a length of 0 and an empty list, so the !! below is reached only when
        // minion is non-null.
        for (idx in 0 until (minion?.length() ?: 0)) {
            val e = minion!!.optJSONObject(idx)
            data.add(PlatformMinionData(
                uid = e.optInt("uid"),
                level = e.optInt("level"),
                nickname = e.optString("nickname"),
                vip = e.optInt("vip"),
                headPic = e.optString("headPic"),
                uuid = e.optString("uuid"),
            ))
        }
        data
    }
}

private fun PlatformReceiptDataResult.toData(): PlatformReceiptData? = when (this) {
    is PlatformReceiptDataParse -> {
        // A missing receipt gives a null PlatformReceiptData. Otherwise an absent mobile reads as
        // 0 through optLong.
        if (receipt == null) null else
        PlatformReceiptData(
            area = receipt.optString("area"),
            name = receipt.optString("name"),
            mobile = receipt.optLong("mobile"),
            addr = receipt.optString("addr")
        )
    }
}

private sealed class PlatformMinionDataResult

private class PlatformMinionDataParse internal constructor(
    val minion: JSONArray?,
) : PlatformMinionDataResult()

private sealed class PlatformReceiptDataResult

private class PlatformReceiptDataParse internal constructor(
    val receipt: JSONObject?
) : PlatformReceiptDataResult()
