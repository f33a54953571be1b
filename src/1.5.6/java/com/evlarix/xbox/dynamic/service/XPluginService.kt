/*
 * Talks to a backend over HTTP and fetches update files. Each request builds a JSON envelope with
 * a "cmd" code and a "body" object, sends it through post or get to a path prefixed with the dns
 * field, and turns the reply into HttpData through resDataHandler. reqDns can replace that prefix,
 * so it must run before the other requests if they are to use the new host. The download methods
 * first compare versions, then fetch the file with retries, and act on it only when its MD5 equals
 * the expected sign.
 */
package com.evlarix.xbox.dynamic.service

import android.app.DownloadManager
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.REQ_CMD
import com.evlarix.xbox.dynamic.core.SDKHelper
import com.evlarix.xbox.dynamic.core.UIManager
import com.evlarix.xbox.dynamic.data.HttpData
import com.evlarix.xbox.dynamic.data.LoginData
import com.evlarix.xbox.dynamic.data.LoginParse
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.data.PlatformLoginParse
import com.evlarix.xbox.dynamic.data.ResError
import com.evlarix.xbox.dynamic.data.ResParse
import com.evlarix.xbox.dynamic.data.UpdateData
import com.evlarix.xbox.dynamic.data.toData
import com.evlarix.xbox.dynamic.model.BaseModel
import com.evlarix.xbox.dynamic.net.HttpDownloader
import com.evlarix.xbox.dynamic.net.OSDownloader
import com.evlarix.xbox.dynamic.utils.Crypter
import com.evlarix.xbox.dynamic.utils.HttpUtils
import com.evlarix.xbox.dynamic.utils.XBoxUtils
import com.evlarix.xbox.sdk.core.Constants.DYNAMIC_ENCRYPTED_SUFFIX
import com.evlarix.xbox.sdk.core.Constants.XBOX_DYNAMIC_DIR
import com.evlarix.xbox.sdk.utils.FileUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.ToastUtils
import com.evlarix.xbox.sdk.utils.Utils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

@Suppress("unused")
class XPluginService {
    /**
     * Base address for every post path. It starts at the default, init switches it to the dev
     * value, and reqDns overwrites it.
     */
    private var dns: String = Constants.DEFAULT_DNS

    init {
        // Both limits are 5 * 1000 = 5000 ms. They are set on HttpUtils itself, not passed with
        // each request.
        HttpUtils.connectTimeout = 1000 * 5
        HttpUtils.readTimeout = 1000 * 5

        // The == true check treats a null SDKHelper instance as not dev.
        if (SDKHelper.instance?.isDev == true) {
            dns = Constants.DEV_DEFAULT_DNS
        }
    }

    /**
     * Returns false only on a FAIL status. A success with null data keeps the old dns and still
     * returns true.
     */
    fun reqDns(urlPath: String): Boolean {
        val res = get(urlPath)
        if (res.status == HttpData.HTTP_RES_STATUS.FAIL) return false
        res.data?.also {
            // A reply without a "dns" key still overwrites the field, with optString's default.
            dns = it.optString("dns")
        }
        return true
    }

    /**
     * Asks the server for a certificate URL for this app's package, then downloads it into file.
     * Returns null on a FAIL status, on a missing or empty "pem" value, or when the download
     * fails.
     */
    fun reqOAIDCertPem(file: File): File? {
        val data = JSONObject()
        data.put("cmd", REQ_CMD.OAID_CERT_PEM.cmd)
        data.put(
            "body", JSONObject(
                mapOf(
                    "package_name" to Utils.getContext()!!.packageName
                )
            )
        )
        val res = post(
            "$dns/${Constants.REQ_OAID_CERT_PEM_URL}", data
        )
        if (res.status == HttpData.HTTP_RES_STATUS.FAIL) return null
        val certPemUrl = res.data?.optString("pem")

        return if (certPemUrl.isNullOrEmpty()) return null else downloadPemCert(certPemUrl, file)
    }

    /**
     * Sends the model's jsonObject as the body. Returns null on FAIL; otherwise LoginParse reads
     * the reply data.
     */
    fun reqLogin(baseModel: BaseModel): LoginData? {
        val data = JSONObject()
        data.put("cmd", REQ_CMD.LOGIN.cmd)
        data.put("body", baseModel.jsonObject)

        val res = post(
            "$dns/${Constants.REQ_LOGIN_URL}", data
        )

        if (res.status == HttpData.HTTP_RES_STATUS.FAIL) return null
        return toData(LoginParse(res.data!!))
    }

    /**
     * The crash JSON goes in as one string under "logs", not as a nested object. The result is
     * true only for a SUCCESS status.
     */
    fun reqCrash(crashInfo: JSONObject): Boolean {
        val data = JSONObject()
        val body = JSONObject()
        body.put("logs", crashInfo.toString())
        data.put("cmd", REQ_CMD.CRASH.cmd)
        data.put("body", body)

        val res = post(
            "$dns/${Constants.REQ_UPLOAD_CRASH_URL}", data
        )

        return res.status == HttpData.HTTP_RES_STATUS.SUCCESS
    }

    // 微信登录请求方法
    fun reqWXLogin(baseModel: BaseModel, code: String?): PlatformLoginData {
        // The body starts from baseInfo's JSON and adds the package name, device and code. upper
        // is added only when it is set.
        val body = baseModel.baseInfo!!.jsonObject
        body.put(
            "package_name", Utils.getContext()!!.packageName
        )
        body.put("device", baseModel.device)
        body.put("code", code)
        if (baseModel.upper != null) {
            body.put("upper", baseModel.upper)
        }

        val data = JSONObject()
        data.put("cmd", REQ_CMD.WX_LOGIN.cmd)
        data.put("body", body)

        val res = post(
            "$dns/${Constants.REQ_WX_LOGIN_URL}", data
        )

        // Unlike reqLogin, the whole HttpData goes to PlatformLoginParse, including a FAIL result,
        // so this method returns a PlatformLoginData even when the request fails.
        return toData(
            PlatformLoginParse(
                res
            )
        )
    }

    fun downloadXBox(data: UpdateData) {
        if (Utils.getContext() == null) return
        if (data.type.lowercase() != "apk") return      // 线上包只能是apk
        // Example: with app version 1.2.0 and cloud version 1.3.0, compareVersions gives a
        // negative result and the download goes ahead. Equal versions give 0, and nothing happens.
        if (XBoxUtils.compareVersions(XBoxUtils.appVersion, data.ver) >= 0) return      // 当前版本相同或大于云端最新版本直接返回
        // For example, name app, ver 1.3.0 and type apk give app_1.3.0.apk.
        val fileName = "${data.name}_${data.ver}.${data.type}"
        val file = File("${Utils.getContext()!!.filesDir.absolutePath}/${Constants.XBOX_PRIVATE_DIR}")

        download(data, fileName, file, Constants.REQ_TRY_COUNT) {
            if (it) UIManager.instance.upgradePopup(data.ver, "${file.absolutePath}/${fileName}")
        }
    }

    /**
     * Same flow as downloadXBox, but the check is against Constants.VERSION. The file name ends
     * with the encrypted suffix instead of the type.
     */
    internal fun downloadXBoxSDKDynamic(data: UpdateData) {
        if (Utils.getContext() == null) return
        if (XBoxUtils.compareVersions(Constants.VERSION, data.ver) >= 0) return
        val fileName = "${data.name}_${data.ver}${DYNAMIC_ENCRYPTED_SUFFIX}"
        val file = File("${Utils.getContext()!!.filesDir.absolutePath}/${XBOX_DYNAMIC_DIR}")
        download(data, fileName, file, Constants.REQ_TRY_COUNT) {
            Logger.i("download $fileName state: $it")
            if (it) {
                // 删除多版本
                file.list()?.forEach { name ->
                    if (name.startsWith(data.name) && !name.endsWith(fileName)) {
                        // Deletes every other entry whose name starts with data.name, so only the
                        // newly verified file of that name remains.
                        File("$file/$name").delete()
                    }
                }
                ToastUtils.show("Dynamic热修复完成, 当前版本：${Constants.VERSION}, 杀进程重启生效!")
            }
        }
    }

    internal fun downloadDynamicRes(data: UpdateData) {
    }

    /**
     * Downloads data.url into dir/fileName. A wrong MD5 or a failure starts a new download with
     * tryCount - 1. With tryCount N there are up to N + 1 attempts before callback(false).
     */
    @Suppress("SameParameterValue")
    private fun download(data: UpdateData, fileName: String, dir: File, tryCount: Int, callback: (Boolean) -> Unit) {
        val downloader = HttpDownloader()
        downloader.download(data.url, fileName, dir, object : HttpDownloader.Listener {
            override fun onProgressUpdate(progress: Int) {
            }

            override fun onDownloadComplete(file: File) {
                // 下载完成后的操作，file是下载得到的文件
                val sign = Crypter.md5(file)
                Logger.d("download $fileName sign: $sign == ${data.sign}")
                // Only a matching sign reports success. A mismatch is handled like a failed
                // download.
                if (data.sign == sign) {
                    callback(true)
                } else {
                    if (tryCount > 0) {
                        download(data, fileName, dir, tryCount - 1, callback)
                    } else callback(false)
                }
            }

            override fun onDownloadFailed(error: String?) {
                // 下载失败的处理
                if (tryCount > 0) {
                    download(data, fileName, dir, tryCount - 1, callback)
                } else callback(false)
            }

            override fun onDownloadPaused() {
            }
        })
    }

    /**
     * Uses the same retry rule through the system DownloadManager and watches its progress flow.
     * The callback also receives the local path, or an empty string once the retries run out.
     */
    private suspend fun osDownload(
        data: UpdateData, fileName: String, tryCount: Int, callback: (Boolean, String) -> Unit
    ) {
        val downloader = OSDownloader(Utils.getContext()!!)
        val downloadId = downloader.download(data.url, fileName)
        downloader.getDownloadProgress(downloadId).collect {
            when (it.status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // 下载成功
                    val filePath = it.filePath
                    if (filePath.isNotEmpty()) {
                        val sign = Crypter.md5(File(filePath))
                        Logger.d("download $fileName sign: $sign == ${data.sign}")
                        if (sign == data.sign) {
                            callback(true, filePath)
                            // return@collect only ends the handling of this one emission. The flow
                            // itself is still collected.
                            return@collect
                        }
                    }

                    if (tryCount > 0) {
                        // The retry runs inside the current collect lambda, so this emission's
                        // handling waits until the nested attempt's flow is done.
                        osDownload(data, fileName, tryCount - 1, callback)
                    } else callback(false, "")
                }

                DownloadManager.STATUS_FAILED -> {
                    // 下载失败
                    if (tryCount > 0) {
                        osDownload(data, fileName, tryCount - 1, callback)
                    } else callback(false, "")
                }

                DownloadManager.STATUS_RUNNING -> {
                    // 进行中
                }
            }
        }
    }

    /**
     * Uses the same parsing path as post, with no request body and shorter logging.
     */
    private fun get(urlPath: String): HttpData<JSONObject?> {
        val res = resDataHandler(
            HttpUtils.get(urlPath, Constants.VERSION)
        )
        Logger.d("req get: ${urlPath} -> res code: ${res.code}, msg: ${res.msg}")
        return res
    }

    /**
     * Sends body as UTF-8 bytes together with Constants.VERSION. Status, message, body and data
     * are all logged.
     */
    private fun post(urlPath: String, body: JSONObject): HttpData<JSONObject?> {
        val res = resDataHandler(
            HttpUtils.post(urlPath, body.toString().toByteArray(StandardCharsets.UTF_8), Constants.VERSION)
        )
        // In debug builds, every reply is also shown as a toast.
        if (Logger.isDebug()) ToastUtils.show("res code: ${res.code}, msg: ${res.msg}")
        Logger.d("req post: $urlPath, cmd: ${body.opt("cmd")} -> res code: ${res.code}, msg: ${res.msg}")
        Logger.d("req body: $body")
        Logger.d("res data: ${res.data}")
        return res
    }

    /**
     * Reads the whole stream into memory, parses it as a JSON object and wraps it with ResParse.
     * Any Throwable, invalid JSON included, logs its message and yields a ResError-based result
     * instead.
     */
    private fun resDataHandler(inputStream: InputStream): HttpData<JSONObject?> {
        try {
            ByteArrayOutputStream().use { bos ->
                FileUtils.write(inputStream, bos)
                // Returning from inside use still closes bos.
                return toData(ResParse(JSONObject(bos.toString())))
            }
        } catch (t: Throwable) {
            t.message?.also { Logger.e(it) }
        }
        return toData(ResError())
    }

    // 下载pem证书文件
    private fun downloadPemCert(certPemUrl: String, file: File): File? {
        // Creates the parent directory if it is missing. Any old file is removed so the
        // append-mode stream below starts with an empty file.
        val parentDir = file.parentFile
        if (parentDir?.exists() == false) {
            parentDir.mkdirs()
        }

        if (file.exists()) {
            file.delete()
        }

        val pemCert = file.absoluteFile
        var connection: HttpURLConnection? = null

        // Any error while connecting or copying returns null. The finally block disconnects on
        // both paths.
        return try {
            val url = URL(certPemUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = Constants.REQ_TIMEOUT
                readTimeout = Constants.REQ_TIMEOUT
            }
            // For HTTP error codes, reading inputStream throws, which leads to the catch.
            val inputStream = connection.inputStream

            inputStream.use { src ->
                FileOutputStream(pemCert, true).use { out ->
                    src!!.copyTo(out)
                }
            }
            // Returns the absolute form of the given file after the copy.
            pemCert
        } catch (t: Throwable) {
            Logger.e("Download pem cert error!")
            null
        } finally {
            connection?.disconnect()
        }
    }
}
