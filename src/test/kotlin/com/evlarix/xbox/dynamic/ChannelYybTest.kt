package com.evlarix.xbox.dynamic

import android.Manifest
import android.app.Activity
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.evlarix.xbox.dynamic.core.UIManager
import com.evlarix.xbox.dynamic.utils.PermissionFragment
import com.evlarix.xbox.dynamic.utils.PermissionUtils
import com.evlarix.xbox.example.ExampleApp
import com.evlarix.xbox.example.ExampleUser
import com.evlarix.xbox.example.ExampleUser.dialog
import com.evlarix.xbox.example.ExampleUser.pump
import com.evlarix.xbox.example.ExampleUser.tap
import com.evlarix.xbox.example.ExampleUser.texts
import com.evlarix.xbox.sdk.utils.Utils
import com.evlarix.xbox.stub.PlatformServer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun permissionRequestsOnAPlainActivityAreRefusedAndSurviveRecreation() {
        // a host activity that cannot hold the request's fragment: refused, the second time the settings open
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        Utils.setActivity(plain)
        UIManager.instance.permissionPopup(arrayOf(Manifest.permission.READ_PHONE_STATE), "权限") {}
        assertTrue(pump { dialog() != null })
        repeat(2) { tap(dialog()!!, "OK"); pump(200) }
        assertTrue(Settings.ACTION_APPLICATION_DETAILS_SETTINGS in ExampleUser.startedActions(plain))
        // the activity is recreated (rotation) while the request is pending
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        GlobalScope.launch(Dispatchers.Main) { PermissionUtils.requestPermissions(controller.get(), arrayOf(Manifest.permission.READ_PHONE_STATE)) }
        assertTrue(pump { controller.get().supportFragmentManager.findFragmentByTag("permission_fragment") != null })
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("permission_fragment") is PermissionFragment)
    }
}
