package com.evlarix.xbox.dynamic

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import androidx.core.content.FileProvider
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE
import com.evlarix.xbox.dynamic.core.SDKInner
import com.evlarix.xbox.dynamic.core.SHARE_SCENE
import com.evlarix.xbox.dynamic.core.SHARE_TYPE
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.model.LoginModel
import com.evlarix.xbox.dynamic.platform.PlatformImpl
import com.evlarix.xbox.dynamic.platform.WechatImpl
import com.evlarix.xbox.example.ExampleApp
import com.evlarix.xbox.example.ExampleUser.pump
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.stub.PlatformServer
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.lang.reflect.Proxy

// The platform jobs as the host calls them: WeChat (real SDK; its answers given to onResp as WeChat
// would send them, its requests recorded in place of the WeChat app) and QQ (the stand-in in stubs/).
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class PlatformTest {
    private lateinit var server: PlatformServer
    private val sent = mutableListOf<BaseReq>()
    private lateinit var wechat: WechatImpl
    private val sdk get() = SDKInner.getInstance()

    @Before
    fun up() {
        server = Host.server()
        LoginModel.Builder.loginModel = null
        val app = RuntimeEnvironment.getApplication()
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "邀请码 Upper:10001"))
        Host.launchAgreed()
        wechat = PlatformImpl.instance.getPlatform(PLATFORM_TYPE.WECHAT) as WechatImpl
        // the WeChat app is not here: record what the SDK would hand to it
        val real = WechatImpl::class.java.getDeclaredField("api").apply { isAccessible = true }
        real.set(wechat, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
            if (m.name == "sendReq") sent.add(args[0] as BaseReq)
            if (m.returnType == Boolean::class.javaPrimitiveType) true else null
        })
    }

    @After
    fun down() = server.stop()

    private fun auth(code: String?, errCode: Int = BaseResp.ErrCode.ERR_OK) = SendAuth.Resp().also {
        it.errCode = errCode
        it.code = code
        it.state = (sent.last() as SendAuth.Req).state
    }

    private fun wxLogin(code: String?, errCode: Int = BaseResp.ErrCode.ERR_OK): PlatformLoginData {
        var data: PlatformLoginData? = null
        sdk.login(PLATFORM_TYPE.WECHAT) { data = it }
        pump { sent.lastOrNull() is SendAuth.Req }
        wechat.onResp(auth(code, errCode))
        assertTrue(pump { data != null })
        return data!!
    }

    @Test
    fun wechatLoginTurnsTheCodeIntoTokenAndUser() {
        val boss = wxLogin("boss")
        assertEquals("snsapi_userinfo", (sent.last() as SendAuth.Req).scope)
        val request = Host.requests(server, "11014").last().getJSONObject("body")
        assertEquals("boss", request.getString("code"))
        assertEquals(LoginModel.Builder().build(RuntimeEnvironment.getApplication()).device, request.getString("device"))
        assertEquals("10001", request.getString("upper"))
        assertEquals(PlatformServer.md5("boss/${request.getString("device")}"), boss.token)
        assertEquals(10001, boss.user!!.uid)
        wxLogin("fan")
        val again = wxLogin("boss").user!!
        assertEquals("wx_boss", again.nickname)
        assertEquals(listOf("wx_fan"), again.minion!!.map { it.nickname })
        assertEquals(13800010001L, again.receipt!!.mobile)
        assertTrue(again.inviteUrl.endsWith("upper=10001"))
        assertTrue(boss.res.isOk)
    }

    @Test
    fun wechatRefusalsAndServerErrorsComeBackAsFailedLogins() {
        val answers = mapOf(BaseResp.ErrCode.ERR_USER_CANCEL to "用户取消！", BaseResp.ErrCode.ERR_AUTH_DENIED to "认证被拒绝！",
            BaseResp.ErrCode.ERR_UNSUPPORT to "未知错误！")
        answers.forEach { (errCode, msg) ->
            val data = wxLogin(null, errCode)
            assertNull(data.token)
            assertEquals(-1 to msg, data.res.code to data.res.msg)
        }
        val error = wxLogin("")
        assertEquals(40029 to "invalid code", error.res.code to error.res.msg)
        assertNull(error.user)
    }

    @Test
    fun googleAndQqLoginAreNotSupported() {
        val answers = mutableListOf<String>()
        sdk.login(PLATFORM_TYPE.GOOGLE) { answers += it.res.msg }
        sdk.login(PLATFORM_TYPE.QQ) { answers += it.res.msg }
        assertTrue(pump { answers.size == 2 })
        assertEquals(listOf("不支持谷歌登录！", "暂不支持QQ登录！"), answers)
    }

    @Test
    fun platformParamIsTheWechatAuthCodeAndNullForQq() {
        val values = mutableListOf<String?>()
        sdk.getPlatformParam(PLATFORM_TYPE.WECHAT, "code") { values += it }
        pump { sent.isNotEmpty() }
        wechat.onResp(auth("bind-code"))
        assertTrue(pump { values.size == 1 })
        sdk.getPlatformParam(PLATFORM_TYPE.QQ, "code") { values += it }
        assertTrue(pump { values.size == 2 })
        assertEquals(listOf("bind-code", null), values)
        assertTrue(Host.requests(server, "11014").isEmpty())
    }

    private fun bitmap() = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)

    private fun share(type: SHARE_TYPE, scene: SHARE_SCENE, bitmap: Bitmap?, url: String?): Pair<Boolean, String?> {
        var answer: Pair<Boolean, String?>? = null
        sdk.share(type, scene, "标题", bitmap, "内容", url) { ok, msg -> answer = ok to msg }
        assertTrue(pump(2000) { answer != null })
        return answer!!
    }

    @Test
    fun wechatShareBuildsTheRequestForTheScene() {
        assertEquals(true to "文本已分享.", share(SHARE_TYPE.TEXT, SHARE_SCENE.WX_SESSION, null, null))
        val text = sent.last() as SendMessageToWX.Req
        assertEquals(SendMessageToWX.Req.WXSceneSession, text.scene)
        assertEquals("内容", (text.message.mediaObject as WXTextObject).text)
        assertEquals(true to "图片已分享.", share(SHARE_TYPE.IMAGE, SHARE_SCENE.WX_TIMELINE, bitmap(), null))
        val image = sent.last() as SendMessageToWX.Req
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, image.scene)
        assertTrue(image.message.mediaObject is WXImageObject && image.message.thumbData.isNotEmpty())
        assertEquals(true to "网页已分享.", share(SHARE_TYPE.WEB, SHARE_SCENE.WX_SESSION, bitmap(), "https://h5.example/p"))
        val web = sent.last() as SendMessageToWX.Req
        assertEquals("https://h5.example/p", (web.message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals("标题", web.message.title)
        assertNotNull(web.message.thumbData)
        val count = sent.size
        assertEquals(false to "图片分享必须传递图片!", share(SHARE_TYPE.IMAGE, SHARE_SCENE.WX_SESSION, null, null))
        assertEquals(false to "网页分享必须传递url!", share(SHARE_TYPE.WEB, SHARE_SCENE.WX_SESSION, bitmap(), null))
        assertEquals(false to "网页分享必须传递图片!", share(SHARE_TYPE.WEB, SHARE_SCENE.WX_TIMELINE, null, "https://h5.example/p"))
        assertEquals(count, sent.size)
    }

    @Test
    fun qqShareSavesTheImageFirstAndChecksItsInput() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(pm.resolveContentProvider("com.evlarix.xbox.dynamic.fileprovider", android.content.pm.PackageManager.GET_META_DATA)!!)
        @Suppress("DEPRECATION")
        val saved = File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_PICTURES}/evlarix_xbox_qq_share.png")
        assertEquals(true to "分享完成", share(SHARE_TYPE.TEXT, SHARE_SCENE.QQ, null, "https://h5.example/p"))
        assertEquals(true to "分享完成", share(SHARE_TYPE.WEB, SHARE_SCENE.QQ, bitmap(), "https://h5.example/p"))
        assertEquals(true to "分享完成", share(SHARE_TYPE.IMAGE, SHARE_SCENE.QQ, bitmap(), null))
        assertFalse(saved.exists())
        assertEquals(false to "图片分享必须传递图片!", share(SHARE_TYPE.IMAGE, SHARE_SCENE.QQ, null, null))
        assertEquals(false to "网页分享必须传递url!", share(SHARE_TYPE.WEB, SHARE_SCENE.QQ, bitmap(), ""))
        assertEquals(false to "网页分享必须传递图片!", share(SHARE_TYPE.WEB, SHARE_SCENE.QQ, null, "https://h5.example/p"))
        // the gallery cannot be written: a file stands where its folder should be
        saved.parentFile!!.deleteRecursively()
        saved.parentFile!!.writeText("")
        assertEquals(false to "图片保存失败!", share(SHARE_TYPE.IMAGE, SHARE_SCENE.QQ, bitmap(), null))
    }

    @Test
    fun qqActivityResultsReachTheirListeners() {
        Logger.setDebug(true)
        val reply = Intent().putExtra("key_response", "{\"ret\":0}")
        sdk.onActivityResult(10103, Activity.RESULT_OK, reply)
        sdk.onActivityResult(11101, Activity.RESULT_OK, reply)
        sdk.onActivityResult(10114, Activity.RESULT_CANCELED, null)
        sdk.onActivityResult(12345, Activity.RESULT_OK, reply)
        pump(200)
        val logs = ShadowLog.getLogsForTag("XBox").map { it.msg }
        assertTrue(":::ShareListener onComplete: {\"ret\":0}" in logs)
        assertTrue("onComplete: {\"ret\":0}" in logs)
        assertEquals(1, logs.count { it == "onCancel." })
        assertEquals(2, logs.count { it.contains("onComplete") })
    }
}
