package com.evlarix.xbox.dynamic

import android.provider.Settings
import com.evlarix.xbox.example.ExampleApp
import com.evlarix.xbox.example.ExampleUser
import com.evlarix.xbox.example.ExampleUser.dialog
import com.evlarix.xbox.example.ExampleUser.pump
import com.evlarix.xbox.example.ExampleUser.tap
import com.evlarix.xbox.example.ExampleUser.texts
import com.evlarix.xbox.stub.PlatformServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Vendor 25001 (YYB): the permission popup before the platform login.
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ChannelYybTest {
    private lateinit var server: PlatformServer

    @Before
    fun up() {
        server = Host.server()
        ExampleUser.setVendor("25001")
    }

    @After
    fun down() = server.stop()

    private fun popup(): android.app.Dialog {
        assertTrue(pump { dialog() != null })
        tap(dialog()!!, "同意")
        assertTrue(pump { dialog() != null })
        assertTrue(texts(dialog()!!).single().contains("存储和设备信息权限"))
        return dialog()!!
    }

    @Test
    fun grantedPermissionsLetTheFlowGoOn() {
        val activity = Host.launch().get()
        tap(popup(), "OK")
        assertEquals(2, ExampleUser.answerPermissions(activity, true).size)
        assertTrue(pump { activity.webView != null })
        assertEquals(1, Host.requests(server, "11030").size)
    }

    @Test
    fun refusedTwiceOpensTheAppSettings() {
        val activity = Host.launch().get()
        val popup = popup()
        tap(popup, "OK")
        ExampleUser.answerPermissions(activity, false)
        assertTrue(popup.isShowing)
        assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in ExampleUser.startedActions(activity))
        tap(popup, "OK")
        ExampleUser.answerPermissions(activity, false)
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in ExampleUser.startedActions(activity))
        assertFalse(pump(500) { activity.webView != null })
        assertTrue(Host.requests(server, "11030").isEmpty())
    }
}
