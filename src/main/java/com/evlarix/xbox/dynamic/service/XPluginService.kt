/*
 * Talks to the SDK backend over HTTP. Every command call wraps a command code and a body into one
 * {cmd, body} envelope, posts it to a path under the current dns base, and parses the reply
 * through resDataHandler into an HttpData with status, code, msg and data. The dns base starts
 * from a default, or from the dev default in dev mode, and reqDns can replace it. Run reqDns first
 * if later posts should reach the host it returns. Update downloads build a file name from
 * UpdateData and fetch it with retries through download.
 */
package com.evlarix.xbox.dynamic.service

import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.REQ_CMD
import com.evlarix.xbox.dynamic.core.SDKHelper
import com.evlarix.xbox.dynamic.data.HttpData
import com.evlarix.xbox.dynamic.data.HttpResData
import com.evlarix.xbox.dynamic.data.LoginData
import com.evlarix.xbox.dynamic.data.LoginParse
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.data.PlatformLoginParse
import com.evlarix.xbox.dynamic.data.ResError
import com.evlarix.xbox.dynamic.data.ResParse
import com.evlarix.xbox.dynamic.data.UpdateData
import com.evlarix.xbox.dynamic.data.toData
import com.evlarix.xbox.dynamic.model.LoginModel
import com.evlarix.xbox.dynamic.net.DownloadStatus
import com.evlarix.xbox.dynamic.net.HttpDownloader
import com.evlarix.xbox.dynamic.net.OSDownloader
import com.evlarix.xbox.dynamic.core.UIManager
import com.evlarix.xbox.dynamic.utils.HttpUtils
import com.evlarix.xbox.dynamic.utils.XBoxUtils
import com.evlarix.xbox.sdk.utils.FileUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.ToastUtils
import com.evlarix.xbox.sdk.utils.Utils
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class XPluginService {

    /**
     * Base URL put before every command request path; reqDns may overwrite it.
     */
    private var dns: String = Constants.DEFAULT_DNS

    init {
        // The timeouts are set on HttpUtils itself rather than per instance, so they also apply to
        // other HttpUtils callers.
        HttpUtils.connectTimeout = Constants.REQ_TIMEOUT
        HttpUtils.readTimeout = Constants.REQ_TIMEOUT
        if (SDKHelper.getInstance()?.isDev() == true) {
            dns = Constants.DEV_DEFAULT_DNS
        }
    }

    /**
     * 请求获取 dns
     */
    fun reqDns(urlPath: String): Boolean {
        val res = get(urlPath)
        // Only FAIL and TIMEOUT count as failure. Any other status returns true, and a null data
        // object leaves dns unchanged.
        return when (res.status) {
            HttpData.HTTP_RES_STATUS.FAIL, HttpData.HTTP_RES_STATUS.TIMEOUT -> {
                false
            }

            else -> {
                res.data?.apply {
                    // 处理 dns 数据
                    this@XPluginService.dns = this.optString("dns")
                }
                true
            }
        }
    }

    /**
     * 请求获取 OAID_CERT_PEM
     */
    fun reqOAIDCertPem(file: File): HttpResData<File> {
        // The envelope body carries only this app's package name.
        val req = JSONObject()
        req.put("cmd", REQ_CMD.OAID_CERT_PEM.cmd)
        val body = mapOf(
            "package_name" to Utils.getContext()!!.packageName
        )
        req.put("body", JSONObject(body))
        val res = post("$dns/${Constants.REQ_OAID_CERT_PEM_URL}", req)
        // 判断返回数据是否正常
        if (!res.isOk) {
            // A failed request returns the raw result with no file.
            return HttpResData(res)
        }
        // 获取证书地址并下载证书
        val pemCertUrl = res.data?.optString("pem")
        // A successful reply without a pem URL also yields no file, so callers must check the data
        // as well as isOk.
        if (pemCertUrl.isNullOrEmpty()) {
            return HttpResData(res)
        }
        // 下载 pem 证书文件
        val pemCert = downloadPemCert(pemCertUrl, file)
        // pemCert is null when the download threw, yet the result still carries the successful
        // request status.
        return HttpResData(res, pemCert)
    }

    // 通用登录请求地址
    fun reqLogin(baseModel: LoginModel): HttpResData<LoginData> {
        val req = JSONObject()
        req.put("cmd", REQ_CMD.LOGIN.cmd)
        req.put("body", baseModel.getJSONObject())
        val res = post("$dns/${Constants.REQ_LOGIN_URL}", req)
        if (!res.isOk) {
            return HttpResData(res)
        }
        // res.data!! relies on a successful login reply always carrying a data object.
        return HttpResData(res, LoginParse(res.data!!).toData())
    }

    fun reqCrash(crashInfo: JSONObject): Boolean {
        val req = JSONObject()
        // The crash JSON is sent as a string under logs, not as a nested object, and only a
        // SUCCESS status returns true.
        req.put("logs", crashInfo.toString())
        val reqBody = JSONObject()
        reqBody.put("cmd", REQ_CMD.CRASH.cmd)
        reqBody.put("body", req)
        return post("$dns/${Constants.REQ_UPLOAD_CRASH_URL}", reqBody).status == HttpData.HTTP_RES_STATUS.SUCCESS
    }

    /**
     * 微信登录请求地址
     */
    fun reqWXLogin(
        baseModel: LoginModel,
        code: String?
    ): HttpResData<PlatformLoginData> {
        // Adds package, device, code and upper to the base info object. baseInfo must be set, and
        // a null code removes that key rather than sending null.
        val body = baseModel.baseInfo!!.getJSONObject().apply {
            put("package_name", Utils.getContext()!!.packageName)
            put("device", baseModel.device)
            put("code", code)
            put("upper", baseModel.upper)
        }
        val req = JSONObject()
        req.put("cmd", REQ_CMD.WX_LOGIN.cmd)
        req.put("body", body)
        val res = post("$dns/${Constants.REQ_WX_LOGIN_URL}", req)
        // Unlike the other requests, the reply is parsed whatever its status, and
        // PlatformLoginParse receives the whole HttpData rather than its data.
        return HttpResData(res, PlatformLoginParse(res).toData())
    }

    // 下载 pem 证书
    private fun downloadPemCert(certPemUrl: String?, file: File): File? {
        // 判断文件目录是否存在，不存在则新建
        file.parentFile?.let {
            // Missing parent directories are created so the output stream can open the file.
            if (!it.exists()) {
                it.mkdirs()
            }
        }
        // 如果文件存在，则删除后重新下载
        if (file.exists()) {
            // The stream below opens in append mode, so deleting first keeps an old certificate
            // from being extended.
            file.delete()
        }
        val pemCert = file.absoluteFile
        var con: HttpURLConnection? = null
        try {
            val url = URL(certPemUrl)
            con = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connectTimeout = Constants.REQ_TIMEOUT
            con.readTimeout = Constants.REQ_TIMEOUT
            // Any exception from URL parsing, connecting or copying, including a null certPemUrl,
            // is logged and yields null; finally releases the connection either way.
            con.inputStream.use { inputStream ->
                FileOutputStream(pemCert, true).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: Throwable) {
            Logger.e("Download pem cert error!")
            return null
        } finally {
            con?.disconnect()
        }
        return pemCert
    }

    /**
     * Stops without a context, for any type other than apk (case-insensitive), or when
     * compareVersions of the installed version against data.ver is zero or more. For example, name
     * box, ver 1.3.0 and type apk save as box_1.3.0.apk in the private dir, and on success the
     * upgrade dialog gets that full path.
     */
    fun downloadXBox(data: UpdateData) {
        if (Utils.getContext() == null) return
        if (data.type.lowercase() != "apk") return
        if (XBoxUtils.compareVersions(XBoxUtils.getAppVersion(), data.ver) >= 0) return
        val fileName = "${data.name}_${data.ver}.${data.type}"
        val downloadDir =
            File("${Utils.getContext()!!.filesDir.absolutePath}/${Constants.XBOX_PRIVATE_DIR}")
        download(data, fileName, downloadDir, Constants.REQ_TRY_COUNT) {
            if (!it) return@download
            UIManager.instance
                .upgradeDialog(data, "${downloadDir.absolutePath}/$fileName")
        }
    }

    /**
     * Same gate but against this module's Constants.VERSION. The name takes the SDK's encrypted
     * suffix instead of the type, and success is only logged.
     */
    internal fun downloadXBoxSDKDynamic(data: UpdateData) {
        if (Utils.getContext() == null) return
        if (XBoxUtils.compareVersions(Constants.VERSION, data.ver) >= 0) return
        val fileName =
            "${data.name}_${data.ver}${com.evlarix.xbox.sdk.core.Constants.DYNAMIC_ENCRYPTED_SUFFIX}"
        val downloadDir =
            File("${Utils.getContext()!!.filesDir.absolutePath}/${com.evlarix.xbox.sdk.core.Constants.XBOX_DYNAMIC_DIR}")
        download(data, fileName, downloadDir, Constants.REQ_TRY_COUNT) {
            if (!it) return@download
            Logger.d("download ${data.name} ${data.ver} -> ${downloadDir.absolutePath}/$fileName")
        }
    }

    internal fun downloadDynamicRes(data: UpdateData) {
    }

    /**
     * Each failure starts a fresh HttpDownloader with reTryCnt - 1, so one call makes up to
     * reTryCnt + 1 attempts and calls callback once. With reTryCnt 3, a file that always fails is
     * tried four times before callback(false).
     */
    fun download(
        data: UpdateData,
        fileName: String,
        downloadDir: File,
        reTryCnt: Int,
        callback: (isOk: Boolean) -> Unit
    ) {
        val downloader = HttpDownloader()
        downloader.download(
            data.url,
            fileName,
            downloadDir,
            object : HttpDownloader.Listener {
                // Progress and pause events are ignored; only completion and failure reach the
                // callback.
                override fun onProgressUpdate(progress: Int) {
                }

                override fun onDownloadComplete(file: File) {
                    callback(true)
                }

                override fun onDownloadFailed(error: String?) {
                    // 失败后重试，次数用完则回调失败
                    if (reTryCnt > 0) {
                        this@XPluginService.download(data, fileName, downloadDir, reTryCnt - 1, callback)
                    } else {
                        callback(false)
                    }
                }

                override fun onDownloadPaused() {
                }
            }
        )
    }

    /**
     * Same retry scheme through OSDownloader's progress flow. The retry runs inside the collector,
     * so the outer collect stays suspended while the nested download is collected.
     */
    suspend fun osDownload(
        data: UpdateData,
        fileName: String,
        reTryCnt: Int,
        callback: (isOk: Boolean, path: String?) -> Unit
    ) {
        val osDownloader = OSDownloader(Utils.getContext()!!)
        val downloadId = osDownloader.download(data.url, fileName)
        osDownloader.getDownloadProgress(downloadId)
            .collect { progress ->
                if (progress.progress >= 100) {
                    callback(true, fileName)
                } else if (progress.status == DownloadStatus.FAILED) {
                    // 失败后重试，次数用完则回调失败
                    if (reTryCnt > 0) {
                        osDownload(data, fileName, reTryCnt - 1, callback)
                    } else {
                        callback(false, null)
                    }
                }
            }
    }

    /**
     * Uses no dns base, so urlPath must be a full URL, as reqDns passes it.
     */
    private fun get(urlPath: String): HttpData<out JSONObject?> {
        val res = HttpUtils.get(urlPath, Constants.VERSION).run(::resDataHandler)
        Logger.d("req get: $urlPath -> res code: ${res.code}, msg: ${res.msg}")
        return res
    }

    private fun post(urlPath: String, body: JSONObject): HttpData<out JSONObject?> {
        // The body is sent as UTF-8 JSON text with the module version. The reply stream goes
        // through resDataHandler, so a parse error comes back as a ResError result rather than an
        // exception.
        val res = HttpUtils.post(urlPath, body.toString().toByteArray(Charsets.UTF_8), Constants.VERSION)
            .run(::resDataHandler)
        // In debug mode every post also shows a toast with the reply code and message.
        if (Logger.isDebug()) ToastUtils.show("res code: ${res.code}, msg: ${res.msg}")
        Logger.d("req post: $urlPath, cmd: ${body.opt("cmd")} -> res code: ${res.code}, msg: ${res.msg}")
        Logger.d("req body: $body")
        Logger.d("res data: ${res.data}")
        return res
    }

    /**
     * Reads the whole stream into memory and parses it as one JSON object for ResParse. Any
     * failure, such as a body that is not JSON, is logged when it has a message and replaced by
     * ResError().toData().
     */
    private fun resDataHandler(inputStream: InputStream): HttpData<out JSONObject?> {
        return try {
            val data = ByteArrayOutputStream().use {
                FileUtils.write(inputStream, it)
                JSONObject(it.toString())
            }
            ResParse(data).toData()
        } catch (e: Throwable) {
            e.message?.apply { Logger.e(this) }
            ResError().toData()
        }
    }
}
