package com.evlarix.xbox.dynamic.model

import android.content.Context
import android.text.TextUtils
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.data.LoginData
import com.evlarix.xbox.dynamic.data.PlatformAppData
import com.evlarix.xbox.dynamic.utils.AndroidUtils
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.SharedPreferencesUtils
import com.evlarix.xbox.sdk.utils.Utils
import org.json.JSONObject

@Suppress("Deprecation")
class LoginModel {
    var h5Url: String? = null; private set
    var baseInfo: BaseInfo? = null; private set
    var deviceInfo: DeviceInfo? = null; private set
    var device: String? = null; private set
    var secret: String? = null; private set
    var upper: String? = null; private set
    var platformInfo: Map<String, PlatformAppData>? = null

    fun getJSONObject(): JSONObject {
        val model = baseInfo!!.getJSONObject()
        val dep = deviceInfo!!.getJSONObject()
        model.keys().forEach {
            dep.put(it, model.opt(it))
        }
        return dep
    }

    class Builder {

        companion object {
            private const val UPPER_KEY = "Upper"

            var loginModel: LoginModel? = null
        }

        /**
         * 构建实例
         * `context` 不能为 `空`
         */
        fun build(context: Context): LoginModel {
            if (loginModel != null) {
                return loginModel!!
            }
            Logger.d("[:::LoginModel] is building...")

            loginModel = LoginModel()

            // Basic information
            loginModel!!.baseInfo = BaseInfo.Builder().build(context)
            // Detailed information
            loginModel!!.deviceInfo = DeviceInfo.Builder().build()

            readUpperFromClip(context)
            return loginModel!!
        }

        /**
         * 更新渠道方反馈的数据包到当前模型
         */
        fun updateForLoginData(data: LoginData) {
            if (loginModel == null) {
                build(Utils.getContext()!!)
            }
            loginModel!!.h5Url = data.h5Url.ifEmpty { Constants.H5_DEFAULT_URL }
            loginModel!!.device = data.device
            loginModel!!.secret = data.secret
            loginModel!!.platformInfo = data.platform
        }

        private fun readUpperFromClip(context: Context) {
            if (loginModel == null) {
                build(context)
            }
            loginModel!!.upper = SharedPreferencesUtils(context).read(UPPER_KEY, null)
            if (!TextUtils.isEmpty(loginModel!!.upper)) {
                // 如果预先记录下来的返利码存在的话, 直接使用
                return
            }
            CoroutineUtils.main {
                val upper = AndroidUtils.readClip(context, UPPER_KEY) ?: return@main
                SharedPreferencesUtils(context).write(UPPER_KEY, upper)
                loginModel!!.upper = upper
            }
        }
    }
}
