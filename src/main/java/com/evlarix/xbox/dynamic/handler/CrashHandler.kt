package com.evlarix.xbox.dynamic.handler

import android.os.Build
import com.evlarix.xbox.dynamic.controller.XPluginController
import com.evlarix.xbox.dynamic.model.LoginModel
import com.evlarix.xbox.sdk.core.Constants
import com.evlarix.xbox.sdk.utils.DeviceUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        Logger.d("Crash handler is initialized.")
    }

    companion object {
        @Volatile
        private var instance: CrashHandler? = null
            @JvmName("getOrCreateInstance") get() {
                if (field == null) {
                    synchronized(CrashHandler::class.java) {
                        if (field == null) {
                            field = CrashHandler()
                        }
                    }
                }
                return field
            }

        fun getInstance(): CrashHandler? {
            return instance
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        handleException(e)

        try {
            Thread.sleep(2000)
        } catch (e1: Exception) {
        }
        exitProcess(0)
    }

    /**
     * 异常处理执行的方法
     * @param e 异常信息
     */
    private fun handleException(e: Throwable) {
        // 收集或上传异常信息到服务器，此处可根据自己的需求进行处理
        CoroutineScope(Dispatchers.IO).launch {
            val crashInfo = getLogSummary(e)
            XPluginController.getInstance()?.uploadCrash(crashInfo)
            Logger.e("Crash info: $crashInfo")
        }
    }


    private val info = JSONObject()
    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    private fun getLogHeader() {
        info.put("time", mDateFormat.format(Date()))

        try {
            val device = LoginModel.Builder().build(Utils.getContext()!!).device
            if (device != null) {
                info.put("device", device)
            }
        } catch (ignored: Exception) {
        }

        val sdkInfo = JSONObject()
        sdkInfo.put("xbox_sdk_ver", Constants.VERSION)
        sdkInfo.put("xbox_dynamic_ver", com.evlarix.xbox.dynamic.core.Constants.VERSION)
        info.put("sdk_info", sdkInfo)

        val baseInfo = JSONObject()
        baseInfo.put("model", DeviceUtils.getModel())
        baseInfo.put("brand", DeviceUtils.getDeviceBrand())
        baseInfo.put("hardware", DeviceUtils.getDeviceHardware())
        baseInfo.put("manufacturer", DeviceUtils.getDeviceManufacturer())
        baseInfo.put("android_ver", DeviceUtils.getAndroidVersion())
        baseInfo.put("android_api", Build.VERSION.SDK_INT.toString())
        baseInfo.put("app_ver_name", DeviceUtils.getAppVersionName())
        baseInfo.put("app_ver", DeviceUtils.getAppVersionCode().toString())
        info.put("base_info", baseInfo)
    }

    private fun getLogSummary(e: Throwable): JSONObject {
        getLogHeader()

        val stack = JSONObject()
        stack.put("exception", e.javaClass)
        stack.put("message", e.message)

        val indices = JSONArray()
        for (i in e.stackTrace.indices) {
            val indice = JSONObject()
            indice.put("trace_index", i + 1)
            indice.put("class", e.stackTrace[i].className)
            indice.put("method", e.stackTrace[i].methodName)
            indice.put("file", e.stackTrace[i].fileName)
            indice.put("line", e.stackTrace[i].lineNumber)
            indices.put(indice)
        }
        stack.put("indices", indices)

        info.put("stack_trace", stack)
        return info
    }
}
