// Example host: the WeChat reply entry a game app has; WeChat's answer arrives here as an intent.
package com.evlarix.xbox.example.wxapi

import android.app.Activity
import android.os.Bundle
import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE
import com.evlarix.xbox.dynamic.platform.PlatformImpl
import com.evlarix.xbox.dynamic.platform.WechatImpl

class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (PlatformImpl.instance.getPlatform(PLATFORM_TYPE.WECHAT) as WechatImpl).handleIntent(intent)
        finish()
    }
}
