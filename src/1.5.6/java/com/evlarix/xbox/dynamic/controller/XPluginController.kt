package com.evlarix.xbox.dynamic.controller

import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.SDKHelper
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.data.UpdateData
import com.evlarix.xbox.dynamic.model.BaseModel
import com.evlarix.xbox.dynamic.service.XPluginService
import com.evlarix.xbox.dynamic.utils.CertUtils
import com.evlarix.xbox.sdk.utils.FileUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils
import java.io.File
import org.json.JSONObject

/**
 * 持有一个 XPluginService 实例
 * 作为 XPluginService 的控制器
 * 初始化服务 init()
 * 读取 OAID 证书 readOAIDCertPem()
 * 处理动态更新的下载 dynamicUpdate()
 * 处理登陆 login()
 * 处理提交日志 uploadCrash()
 */
class XPluginController {
    companion object {
        @Volatile
        private var instance: XPluginController? = null
        fun getInstance(): XPluginController =
            instance ?: synchronized(XPluginController::class.java) {
                instance ?: XPluginController().also { instance = it; }
            }
    }

    // 持有 加解密 及 http 服务
    private var service: XPluginService? = null

    /**
     * 初始化服务
     */
    fun init() {
        service = XPluginService()
        dnsResolved { SDKHelper.isDnsResolved = true;Logger.d("Req dns callback: ${SDKHelper.isDnsResolved}") }
    }

    /**
     * 读取证书
     */
    fun readOAIDCertPem(): String? {
        val context = Utils.getContext()

        val certFile =  File("${context!!.filesDir.absolutePath}/${Constants.XBOX_PRIVATE_DIR}", Constants.OAID_CERT_PEM_FILE_NAME)
        if (certFile.exists().not()) {
            return service?.reqOAIDCertPem(certFile)?.let{ FileUtils.readFile2String(it) }
        }
        val certStr = FileUtils.readFile2String(certFile)
        if (CertUtils.validateCert(certStr!!).not()) {
            certFile.delete()
            return service?.reqOAIDCertPem(certFile.absoluteFile)?.let { FileUtils.readFile2String(it) }
        }
        return certStr
    }

    /**
     * 读取配置中的 dns 后回调 handler
     */
    private fun dnsResolved(handler: () -> Unit) {
        val dns = SDKHelper.getInstance()?.getBaseDnsForFile()
        if (dns != null && dns.length() != 0) {
            handler()
            return
        }
        handler()
    }

    /**
     * 处理登陆
     */
    fun login(baseModel: BaseModel, tryCount: Int = Constants.REQ_TRY_COUNT): Boolean {
        val data = service!!.reqLogin(baseModel) ?: return if (tryCount > 0)  login(baseModel, tryCount - 1) else false
        // 更新
        BaseModel.Builder().updateForLoginData(data)
        data.updateData?.let {
            for (update in it) {
                dynamicUpdate(update)
            }
        }
        return true
    }

    /**
     * 处理微信登录
     */
    fun wxLogin(code: String): PlatformLoginData? {
        val baseModel = BaseModel.Builder().build(Utils.getContext()!!)
        return service?.reqWXLogin(baseModel, code)
    }

    /**
     * 处理动态更新的下载
     */
    private fun dynamicUpdate(data: UpdateData) {
        when (data.name) {
            Utils.getContext()?.packageName -> service?.downloadXBox(data)
            "XBoxSDKDynamic" -> service?.downloadXBoxSDKDynamic(data)
            else -> service?.downloadDynamicRes(data)
        }
    }

    /**
     * 上传日志
     */
    internal fun uploadCrash(crashInfo: JSONObject) {
        service?.reqCrash(crashInfo)
    }
}
