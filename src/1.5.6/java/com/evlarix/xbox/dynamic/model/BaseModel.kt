package com.evlarix.xbox.dynamic.model

import android.content.Context
import android.text.TextUtils
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.data.LoginData
import com.evlarix.xbox.dynamic.data.PlatformAppData
import com.evlarix.xbox.dynamic.utils.AndroidUtils
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.sdk.utils.SharedPreferencesUtils
import com.evlarix.xbox.sdk.utils.Utils
import org.json.JSONObject

class BaseModel {
    var baseInfo: BaseInfo? = null
        private set
    var deviceInfo: DeviceInfo? = null
        private set
    var device: String? = null
        private set
    var h5Url: String? = null
        private set
    var upper: String? = null
        private set
    var secret: String? = null
        private set
    var platformInfo: Map<String, PlatformAppData>? = null

    fun getJSONObject(): JSONObject {
        val baseInfoJSON = baseInfo!!.getJSONObject()
        val deviceInfoJSON = deviceInfo!!.getJSONObject()
        baseInfoJSON.keys().forEach {
            deviceInfoJSON.put(it, baseInfoJSON.opt(it))
        }
        return deviceInfoJSON
    }

    class Builder {
        companion object {
            private const val UPPER_KEY = "Upper"
            internal var baseModel: BaseModel? = null
        }
        fun updateForLoginData(data: LoginData) {
            if (baseModel == null) build(Utils.getContext()!!)
            baseModel!!.h5Url = data.h5Url.ifEmpty { Constants.H5_DEFAULT_URL }
            baseModel!!.device = data.device
            baseModel!!.secret = data.secret
            baseModel!!.platformInfo = data.platform
        }
        fun build(context: Context): BaseModel {
            if (baseModel != null) return baseModel!!
            baseModel = BaseModel()
            baseModel!!.baseInfo = BaseInfo.Builder().build(context)
            baseModel!!.deviceInfo = DeviceInfo.Builder().build()
            readUpperFromClip(context)
            return baseModel!!
        }
        private fun readUpperFromClip(context: Context) {
            if (baseModel == null) build(context)
            baseModel!!.upper = SharedPreferencesUtils(context).read(UPPER_KEY, null)
            if (!TextUtils.isEmpty(baseModel!!.upper)) return
            // Nothing stored yet: fall back to the clipboard and persist what is found
            CoroutineUtils.main {
                val clip = AndroidUtils.readClip(context, UPPER_KEY)
                if (clip != null) {
                    SharedPreferencesUtils(context).write(UPPER_KEY, clip)
                    baseModel!!.upper = clip
                }
            }
        }
    }
}
