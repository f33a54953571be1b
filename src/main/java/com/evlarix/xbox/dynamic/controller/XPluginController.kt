package com.evlarix.xbox.dynamic.controller

import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.SDKHelper
import com.evlarix.xbox.dynamic.data.HttpData
import com.evlarix.xbox.dynamic.data.HttpResData
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.data.UpdateData
import com.evlarix.xbox.dynamic.model.LoginModel
import com.evlarix.xbox.dynamic.service.XPluginService
import com.evlarix.xbox.dynamic.utils.CertUtils
import com.evlarix.xbox.sdk.utils.FileUtils
import com.evlarix.xbox.sdk.utils.Utils

import java.io.File

import org.json.JSONObject

class XPluginController {
    private var service: XPluginService? = null

    companion object {
        @Volatile
        private var instance: XPluginController? = null

        fun getInstance() = instance
            ?: synchronized(XPluginController::class.java) {
                instance ?: XPluginController().also {
                    instance = it
                }
            }
    }

    fun init() {

        this.service = XPluginService()

        dnsResolved { }
    }

    fun readOAIDCertPem(): String? {
        val context = Utils.getContext()!!

        val oaidCertPath = context.filesDir.absolutePath + "/${Constants.XBOX_PRIVATE_DIR}"
        val oaidCertName = Constants.OAID_CERT_PEM_FILE_NAME

        val oaidCertFile = File(oaidCertPath, oaidCertName)

        if (!oaidCertFile.exists()) {

            return service?.reqOAIDCertPem(oaidCertFile)?.data?.let {
                FileUtils.readFile2String(it)
            }

        }

        val oaidCertPem = FileUtils.readFile2String(oaidCertFile)

        if (!CertUtils.validateCert(oaidCertPem!!)) {
            oaidCertFile.delete()

            return service?.reqOAIDCertPem(oaidCertFile.absoluteFile)?.data?.let {
                FileUtils.readFile2String(it)
            }
        }

        return oaidCertPem
    }

    private fun dnsResolved(handler: () -> Unit) {

        val configDns = SDKHelper.getInstance()?.getBaseDnsForFile()
        if (configDns != null && configDns.length() != 0) {
            (0 until configDns.length()).firstOrNull { service!!.reqDns(configDns.optString(it)) }
            return handler()
        }

        handler()
    }

    fun login(baseModel: LoginModel, tryCount: Int = Constants.REQ_TRY_COUNT): HttpData<out Any?> {
        val service = this.service!!
        val res = service.reqLogin(baseModel)

        if (res.data == null) {
            return if (tryCount > 0) {
                this.login(baseModel, tryCount - 1)
            } else res.res
        }

        LoginModel.Builder().updateForLoginData(res.data!!)

        res.data!!.updateData?.forEach {

            this.dynamicUpdate(it)
        }

        return res.res
    }

    fun wxLogin(code: String): HttpResData<PlatformLoginData>? = LoginModel.Builder()
        .build(Utils.getContext()!!).let {
            service?.reqWXLogin(it, code)
        }

    private fun dynamicUpdate(data: UpdateData) {

        val name = data.name

        when {
            name == Utils.getContext()?.packageName -> {
                service?.downloadXBox(data)
            }

            name == "XBoxSDKDynamic" -> {
                service?.downloadXBoxSDKDynamic(data)
            }

            else -> {
                service?.downloadDynamicRes(data)
            }
        }
    }

    internal fun uploadCrash(crashInfo: JSONObject) {
        service?.reqCrash(crashInfo)
    }
}
