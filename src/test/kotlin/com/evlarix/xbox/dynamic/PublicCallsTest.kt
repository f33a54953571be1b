package com.evlarix.xbox.dynamic

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Bitmap
import com.evlarix.xbox.dynamic.core.CHANNEL
import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE
import com.evlarix.xbox.dynamic.core.SDKHelper
import com.evlarix.xbox.dynamic.core.SHARE_SCENE
import com.evlarix.xbox.dynamic.core.SHARE_TYPE
import com.evlarix.xbox.dynamic.core.UIManager
import com.evlarix.xbox.dynamic.net.DownloadStatus
import com.evlarix.xbox.dynamic.net.HttpDownloader
import com.evlarix.xbox.dynamic.net.OSDownloader
import com.evlarix.xbox.dynamic.utils.CertUtils
import com.evlarix.xbox.dynamic.utils.ImageUtils
import com.evlarix.xbox.dynamic.utils.XBoxUtils
import com.evlarix.xbox.example.ExampleApp
import com.evlarix.xbox.example.ExampleUser.dialog
import com.evlarix.xbox.example.ExampleUser.pump
import com.evlarix.xbox.example.ExampleUser.tap
import com.evlarix.xbox.example.ExampleUser.texts
import com.evlarix.xbox.sdk.utils.Utils
import com.evlarix.xbox.stub.PlatformServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.security.MessageDigest

// The public calls and the rules the jobs rest on.
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class PublicCallsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun updateFileNamesAndVersionsAreParsedAndCompared() {
        val name = XBoxUtils.getFileNameByUrl("http://127.0.0.1/updates/com.game_12_1.2.3.apk")
        assertEquals("com.game_12_1.2.3.apk", name)
        assertEquals(listOf("com.game", "12_1.2.3", "apk"),
            listOf(XBoxUtils.getNameByFileName(name), XBoxUtils.getVerByFileName(name), XBoxUtils.getTypeByFileName(name)))
        assertEquals(1, XBoxUtils.compareVersions("1.10.0", "1.9.9"))
        assertEquals(-1, XBoxUtils.compareVersions("1.7", "1.7.1"))
        assertEquals(0, XBoxUtils.compareVersions("1.7.0", "1.7"))
    }

    @Test
    fun enumLookups() {
        assertEquals(CHANNEL.YYB, CHANNEL.valueOfVendor("25001"))
        assertNull(CHANNEL.valueOfVendor("1"))
        assertEquals(PLATFORM_TYPE.WECHAT, PLATFORM_TYPE.valueOfType("WeChat"))
        assertEquals(SHARE_TYPE.WEB, SHARE_TYPE.valueOfType("WEB"))
        assertEquals(SHARE_SCENE.WX_TIMELINE, SHARE_SCENE.valueOfType(2))
        assertNull(SHARE_SCENE.valueOfType(9))
    }

    @Test
    fun certificatesAreValidOnlyWhenParsedAndCurrent() {
        val pem = { n: String -> javaClass.getResource("/certs/$n.pem")!!.readText() }
        assertTrue(CertUtils.validateCert(pem("valid")))
        assertFalse(CertUtils.validateCert(pem("expired")))
        assertFalse(CertUtils.validateCert("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----"))
    }

    @Test
    fun imageUtils() {
        assertEquals("shot" to "image/jpeg", ImageUtils.getImageInfo("shot.JPG"))
        assertNull(ImageUtils.getImageInfo("notes.txt"))
        assertEquals(Bitmap.CompressFormat.WEBP, ImageUtils.bitmapCompressFormat("a.webp"))
        assertEquals(Bitmap.CompressFormat.JPEG, ImageUtils.bitmapCompressFormat("a.bmp"))
        val png = ImageUtils.bmpToByteArray(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), true)
        val back = ImageUtils.base64ToBitmap("data:image/png;base64," + android.util.Base64.encodeToString(png, 0))!!
        assertEquals(4, back.width)
        assertNull(ImageUtils.base64ToBitmap(""))
    }

    @Test
    fun keystoreMd5IsTheMd5OfTheSigningCertificate() {
        val app = RuntimeEnvironment.getApplication()
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b"))
        val md5 = MessageDigest.getInstance("MD5").digest(byteArrayOf(10, 11)).joinToString("") { "%02x".format(it) }
        assertEquals(md5, SDKHelper.getInstance()!!.getKeystoreMD5())
    }

    @Test
    @Suppress("DEPRECATION")
    fun deprecatedUpgradePopupInstallsTheApk() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Utils.setActivity(activity)
        val apk = File(activity.filesDir, "xxgame/xbox/game_2.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        UIManager.instance.upgradePopup("2.0", apk.path)
        assertTrue(pump { dialog() != null })
        assertTrue(texts(dialog()!!).any { it.contains("新版本 2.0") })
        tap(dialog()!!, "升级")
        pump(100)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // what a download reported
    private class Outcome : HttpDownloader.Listener {
        var file: File? = null
        var thread: Thread? = null
        var failed = false
        override fun onProgressUpdate(progress: Int) {}
        override fun onDownloadComplete(file: File) { this.file = file; thread = Thread.currentThread() }
        override fun onDownloadFailed(error: String?) { failed = true }
        override fun onDownloadPaused() {}
    }

    private fun download(downloader: HttpDownloader, url: String, dir: File, name: String): File? {
        val outcome = Outcome()
        downloader.download(url, name, dir, outcome)
        assertTrue(pump { outcome.file != null || outcome.failed })
        return outcome.file
    }

    @Test
    fun downloaderReusesFilesYoungerThanADayAndResumesPartialOnes() {
        val updates = tmp.newFolder("updates")
        File(updates, "game_2.apk").writeText("0123456789")
        val server = PlatformServer(18930, updates).start()
        try {
            val dir = tmp.newFolder("dl")
            val url = "${server.base}/updates/game_2.apk"
            File(dir, "game_2.apk").writeText("kept")
            assertEquals("kept", download(HttpDownloader(), url, dir, "game_2.apk")!!.readText())
            File(dir, "game_2.apk").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L)
            assertEquals("0123456789", download(HttpDownloader(), url, dir, "game_2.apk")!!.readText())
            // resumed from the main thread: the download goes on off it
            val paused = HttpDownloader()
            val resumed = Outcome()
            paused.download(url, "game_2.apk", tmp.newFolder("paused"), resumed)
            paused.cancelDownload()
            pump(300)
            resumed.file = null
            paused.resumeDownload()
            assertTrue(pump { resumed.file != null })
            assertNotSame(Thread.currentThread(), resumed.thread)
            assertNull(download(HttpDownloader(), "${server.base}/updates/none.apk", dir, "none.apk"))
            // without okdownload: the HttpURLConnection path resumes from the partial temporary file
            File(dir, ".part.apk.XBoxTmp").writeText("01234")
            val http = HttpDownloader::class.java.getDeclaredMethod("httpDownload", String::class.java, String::class.java,
                File::class.java, HttpDownloader.Listener::class.java, Boolean::class.javaPrimitiveType).apply { isAccessible = true }
            val outcome = Outcome()
            http.invoke(HttpDownloader(), url, "part.apk", dir, outcome, false)
            assertEquals("0123456789", outcome.file!!.readText())
            // a server that ignores the range sends the whole file again
            File(dir, ".page.html.XBoxTmp").writeText("01234")
            http.invoke(HttpDownloader(), "${server.base}/h5/index.html", "page.html", dir, outcome, false)
            assertTrue(outcome.file!!.readText().startsWith("<html>"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun osDownloaderReportsStatusCancelsAndFindsTheFile() {
        val app = RuntimeEnvironment.getApplication()
        val downloader = OSDownloader(app)
        val id = downloader.download("http://127.0.0.1:18930/updates/game_2.apk", "game_2.apk")
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        shadowOf(dm.getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING)
        val progress = runBlocking { downloader.getDownloadProgress(id).first() }
        assertEquals(id to DownloadStatus.RUNNING, progress.downloadId to progress.status)
        assertTrue(downloader.getDownloadedFile(id)!!.path.endsWith("game_2.apk"))
        // removed while its progress is watched: the watching ends
        runBlocking {
            val watched = async(Dispatchers.IO) { downloader.getDownloadProgress(id).toList() }
            delay(700)
            downloader.cancelDownload(id)
            assertEquals(DownloadStatus.RUNNING, withTimeout(3000) { watched.await() }.last().status)
        }
        assertNull(dm.getRequest(id))
    }
}
