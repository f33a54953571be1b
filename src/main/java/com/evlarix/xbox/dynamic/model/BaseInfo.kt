package com.evlarix.xbox.dynamic.model

import android.content.Context
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.sdk.utils.FileUtils
import com.evlarix.xbox.sdk.utils.Logger
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class BaseInfo {
    var platform: String? = null
        private set
    var vendor : String? = null
        private set
    var link : String? = null
        private set
    var appid: String? = null
        private set

    fun getJSONObject(): JSONObject {
        val json = JSONObject()
        try {
            json.put(FieldName.PLATFORM.nick, platform)
            json.put(FieldName.VENDOR.nick, vendor)
            json.put(FieldName.LINK.nick, link)
            json.put(FieldName.APPID.nick, appid)
        } catch (e: JSONException) {
            Logger.e(e.message!!)
        }
        return json
    }

    private enum class FieldName(val nick: String) {
        PLATFORM("platform"),
        VENDOR("vendor"),
        LINK("link"),
        APPID("appid")
    }

    class Builder {
        companion object {
            private var baseInfo: BaseInfo? = null
        }
        fun build(context: Context): BaseInfo? {
            if (baseInfo != null) return baseInfo
            // A copy of the bundled asset config is kept in the private files dir
            val file = File(
                context.filesDir.absolutePath + "/" + Constants.XBOX_PRIVATE_DIR,
                Constants.XBOX_APP_FILE_NAME
            )
            val content = if (file.exists()) {
                FileUtils.readFile2String(file)
            } else {
                FileUtils.readFileForAsset(context, Constants.XBOX_APP_PATH).also {
                    FileUtils.writeToFile(it, file)
                }
            }
            if (content.isNullOrEmpty()) {
                throw RuntimeException("Please check the configuration file: ${Constants.XBOX_APP_FILE_NAME}")
            }
            try {
                val json = JSONObject(content)
                baseInfo = BaseInfo()
                baseInfo!!.platform = json.optString(FieldName.PLATFORM.nick)
                baseInfo!!.vendor = json.optString(FieldName.VENDOR.nick)
                baseInfo!!.link = json.optString(FieldName.LINK.nick)
                baseInfo!!.appid = json.optString(FieldName.APPID.nick)
            } catch (e: JSONException) {
                Logger.e(e.message!!)
            }
            return baseInfo
        }
    }
}
