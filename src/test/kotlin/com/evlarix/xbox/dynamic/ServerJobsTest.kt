package com.evlarix.xbox.dynamic

import android.app.DownloadManager
import android.content.Intent
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.SDKInner
import com.evlarix.xbox.dynamic.data.UpdateData
import com.evlarix.xbox.dynamic.handler.CrashHandler
import com.evlarix.xbox.dynamic.service.XPluginService
import com.evlarix.xbox.example.ExampleApp
import com.evlarix.xbox.example.ExampleUser.dialog
import com.evlarix.xbox.example.ExampleUser.pump
import com.evlarix.xbox.example.ExampleUser.tap
import com.evlarix.xbox.example.ExampleUser.texts
import com.evlarix.xbox.stub.PlatformServer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

// OAID certificate, crash report and updates, driven by the host and the platform-server stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ServerJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private var server: PlatformServer? = null

    @After
    fun down() {
        server?.stop()
    }

    private fun pem(name: String) = javaClass.getResource("/certs/$name.pem")!!.readText()

    private fun start(updates: File? = null, cert: String? = null) {
        server = Host.server(updates, cert?.let { tmp.newFile("served.pem").apply { writeText(pem(it)) } })
        Host.launchAgreed()
    }

    private fun cached() = File(RuntimeEnvironment.getApplication().filesDir, "${Constants.XBOX_PRIVATE_DIR}/${Constants.OAID_CERT_PEM_FILE_NAME}")

    private fun obtain(): String? {
        val answers = mutableListOf<String?>()
        SDKInner.getInstance().obtainOAIDCert { answers += it }
        assertTrue(pump { answers.isNotEmpty() })
        return answers.single()
    }

    @Test
    fun oaidCertIsFetchedCachedAndRenewedWhenInvalid() {
        start(cert = "valid")
        assertEquals(pem("valid"), obtain())
        assertEquals(pem("valid"), cached().readText())
        assertEquals(pem("valid"), obtain())
        assertEquals(1, Host.requests(server!!, "11036").size)
        listOf(pem("expired"), "not a certificate").forEach {
            cached().writeText(it)
            assertEquals(pem("valid"), obtain())
        }
        assertEquals(3, Host.requests(server!!, "11036").size)
    }

    @Test
    fun oaidCertIsNullOnServerError() {
        start()
        assertNull(obtain())
        assertFalse(cached().exists())
    }

    @Test
    fun crashIsSummedUpAndSent() {
        start()
        val handle = CrashHandler::class.java.getDeclaredMethod("handleException", Throwable::class.java).apply { isAccessible = true }
        handle.invoke(CrashHandler.getInstance(), IllegalStateException("boom"))
        assertTrue(pump { server!!.crashLogs.isNotEmpty() })
        val log = JSONObject(server!!.crashLogs.single())
        assertEquals("1.7.0", log.getJSONObject("sdk_info").getString("xbox_dynamic_ver"))
        assertEquals("2.0.0", log.getJSONObject("sdk_info").getString("xbox_sdk_ver"))
        assertTrue(log.getString("device").isNotEmpty() && log.has("time"))
        assertEquals("35", log.getJSONObject("base_info").getString("android_api"))
        val stack = log.getJSONObject("stack_trace")
        assertEquals("boom", stack.getString("message"))
        assertEquals("crashIsSummedUpAndSent", stack.getJSONArray("indices").getJSONObject(0).getString("method"))
    }

    @Test
    fun newerUpdatesAreDownloadedAndTheApkOffered() {
        val dir = tmp.newFolder("updates")
        File(dir, "com.evlarix.xbox.dynamic_2_9.9.9.apk").writeText("apk bytes")
        File(dir, "com.evlarix.xbox.dynamic_2_9.9.9.apk.txt").writeText("修复了若干问题")
        File(dir, "XBoxSDKDynamic_1.8.0.dex").writeText("dynamic 1.8.0")
        File(dir, "XBoxSDKDynamic_1.7.0.dex").writeText("dynamic 1.7.0")
        start(dir)
        val files = RuntimeEnvironment.getApplication().filesDir
        assertTrue(pump { dialog()?.let { texts(it).first() } == "发现新版本" })
        assertEquals(listOf("发现新版本", "修复了若干问题"), texts(dialog()!!))
        assertEquals("apk bytes", File(files, "${Constants.XBOX_PRIVATE_DIR}/com.evlarix.xbox.dynamic_2_9.9.9.apk").readText())
        val dynamic = File(files, com.evlarix.xbox.sdk.core.Constants.XBOX_DYNAMIC_DIR)
        assertTrue(pump { File(dynamic, "XBoxSDKDynamic_1.8.0.xbd").exists() })
        assertEquals("dynamic 1.8.0", File(dynamic, "XBoxSDKDynamic_1.8.0.xbd").readText())
        pump(500)
        assertFalse(File(dynamic, "XBoxSDKDynamic_1.7.0.xbd").exists())
        tap(dialog()!!, "立即升级")
        val install = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.evlarix.xbox.dynamic.fileprovider", install.data!!.authority)
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun osDownloadRetriesThroughTheSystemDownloadManager() {
        start()
        val dm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))
        val data = UpdateData("game", "apk", "2", "", "${server!!.base}/updates/game_2.apk", null)
        val requests = org.robolectric.shadows.ShadowDownloadManager::class.java.getDeclaredField("requestMap").apply { isAccessible = true }
        val ids = { (requests.get(null) as Map<*, *>).keys.map { it as Long }.sorted() }
        val answers = mutableListOf<Pair<Boolean, String?>>()
        GlobalScope.launch(Dispatchers.IO) { XPluginService().osDownload(data, "game_2.apk", 1) { ok, path -> answers += ok to path } }
        // the system fails each download it is given
        for (n in 1..2) {
            assertTrue(pump { dm.requestCount == n })
            shadowOf(dm.getRequest(ids().last())).setStatus(DownloadManager.STATUS_FAILED)
        }
        assertTrue(pump { answers.isNotEmpty() })
        assertEquals(listOf(false to null), answers)
        GlobalScope.launch(Dispatchers.IO) { XPluginService().osDownload(data, "game_2.apk", 1) { ok, path -> answers += ok to path } }
        assertTrue(pump { dm.requestCount == 3 })
        shadowOf(dm.getRequest(ids().last())).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        assertTrue(pump { answers.size == 2 })
        assertEquals(true to "game_2.apk", answers.last())
    }
}
