package com.evlarix.xbox.dynamic.core

import android.app.Application
import android.content.pm.PackageManager
import android.os.Environment
import com.evlarix.xbox.dynamic.handler.CrashHandler
import com.evlarix.xbox.dynamic.model.BaseModel
import com.evlarix.xbox.dynamic.task.ReadOAIDTask
import com.evlarix.xbox.dynamic.task.XBoxDownloadDirCleanTask
import com.evlarix.xbox.dynamic.task.XBoxPrivateDirCleanTask
import com.evlarix.xbox.sdk.utils.FileUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.MiitHelper
import com.evlarix.xbox.sdk.utils.SharedPreferencesUtils
import com.evlarix.xbox.sdk.utils.Utils
import java.io.File
import java.security.MessageDigest
import java.util.Timer
import kotlin.text.toHexString
import org.json.JSONArray
import org.json.JSONObject

/**
 * 处理
 * 初始化 Application
 * 读取 OAID
 * DNS 获取
 *
 */
class SDKHelper {

    companion object {
        @Volatile
        private var instance: SDKHelper? = null

        var isDnsResolved = false
            internal set

        // 提供一个静态方法获取 SDKHelper 的实例
        fun getInstance(): SDKHelper? {
            return instance ?: synchronized(SDKHelper::class.java) {
                instance ?: SDKHelper().also { instance = it }
            }
        }
    }

    // 开发环境
    internal fun  isDev(): Boolean {
        return Utils.getContext()?.let{ SharedPreferencesUtils(it).readBol(Constants.DEV_DNS_KEY, false) } ?: false
    }

    /**
     * 初始化 Application
     */
    fun initApp(application: Application) {

        // 初始化 init 目前早一点是一点
        Utils.init(application)

        // Debug 有效
        debugValid()

        // 加载 JLib
        MiitHelper.loadLib()

        // 捕获异常
        CrashHandler.getInstance()
    }

    /**
     * 获取隐私协议地址
     */
    fun getPrivacyAgreementUrl(): String  {
        val vendor = BaseModel.Builder().build(Utils.getContext()!!).baseInfo!!.vendor
        return if (vendor == "23701") "https://static.portal.example/legal/agreement_txhy.html" else "https://static.portal.example/legal/agreement.html"
    }

    /**
     * 获取 dns
     */
    fun getBaseDnsForFile(): JSONArray? {
        return FileUtils.readFileForAsset(Utils.getContext()!!, Constants.XBOX_CONFIG_PATH)?.let { JSONObject(it) }?.optJSONArray("dns")
    }

    /**
     * 提前异步读一下
     */
    fun initOAID(handler: () -> Unit) {
        // 读OAID
        val helper = MiitHelper()
        helper.initOaid(Utils.getApplication())

        Timer().schedule(ReadOAIDTask(handler), 300)
    }

    /**
     * 一些任务
     */
    fun sdkTask() {
        Timer().schedule(XBoxPrivateDirCleanTask(), 10000)
        Timer().schedule(XBoxDownloadDirCleanTask(), 60000) // 延迟一分钟执行
    }

    /**
     * 获取 keystore MD5
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun getKeystoreMD5(): String? {
        return runCatching {
            val context = Utils.getContext()!!
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val sign = packageInfo.signatures[0]
            val digest = MessageDigest.getInstance("MD5")
            digest.update(sign.toByteArray())
            val md5 = digest.digest().toHexString()
            md5
        }.getOrNull()
    }

    /**
     * 外部存储中存在调试标记文件时开启调试日志
     */
    private fun debugValid() {
        try {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return
            Logger.setDebug(File(Environment.getExternalStorageDirectory(), Constants.EVLARIX_XBOX_LOG_DEBUG_FILE_NAME).exists())
        } catch (e: Exception) {
        }
    }
}
