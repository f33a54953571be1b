/*
 * Uses the vendor code from lazily built base info to choose channel-specific behavior: which
 * agreement page to link, and whether a permission popup runs before the caller's handler. Other
 * channels and unknown codes get the default page and an immediate handler call.
 */
package com.evlarix.xbox.dynamic.core

import android.Manifest

import com.evlarix.xbox.dynamic.model.BaseInfo
import com.evlarix.xbox.sdk.core.ResManager
import com.evlarix.xbox.sdk.utils.Utils

class ChannelHelper {

    /**
     * Built on first use; both methods throw if the context, built info or vendor is null.
     */
    private val baseInfo: BaseInfo by lazy {
        BaseInfo.Builder().build(Utils.getContext()!!)!!
    }

    fun getPrivacyAgreementUrl(): String {

        val channel = CHANNEL.valueOfVendor(baseInfo.vendor!!)

        if (channel == CHANNEL.DY) {
            return "https://cdn.agreements.example/site/agreement_txhy.html"
        }

        return "https://cdn.agreements.example/site/agreement.html"
    }

    fun permissionHandler(handler: () -> Unit) {
        val context = Utils.getContext()!!

        val channel = CHANNEL.valueOfVendor(this.baseInfo.vendor!!)

        val permissions =
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
            )

        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val content = String.format(ResManager.getString("xbox_permission_content"), appName)

        // Only this channel shows the popup, and the handler is passed to it instead of being
        // called here.
        if (channel == CHANNEL.YYB) {
            return UIManager.instance
                .permissionPopup(permissions, content, true, handler)
        }

        handler()
    }

    companion object {
        val instance: ChannelHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ChannelHelper()
        }
    }
}
