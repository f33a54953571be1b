package com.evlarix.xbox.dynamic

import android.os.Looper
import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE
import com.evlarix.xbox.dynamic.handler.CrashHandler
import com.evlarix.xbox.dynamic.platform.PlatformImpl
import com.evlarix.xbox.dynamic.platform.QQImpl
import com.evlarix.xbox.dynamic.platform.WechatImpl
import com.evlarix.xbox.example.ExampleApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class InitAppTest {
    @Test
    fun attachAndInitAppRegisterPlatformsInstallCrashHandlerAndToastVersion() {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PlatformImpl.instance.getPlatform(PLATFORM_TYPE.WECHAT) is WechatImpl)
        assertTrue(PlatformImpl.instance.getPlatform(PLATFORM_TYPE.QQ) is QQImpl)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        assertEquals("Dynamic Ver：1.7.0", ShadowToast.getTextOfLatestToast())
    }
}
