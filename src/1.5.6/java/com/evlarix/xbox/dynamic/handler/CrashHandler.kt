package com.evlarix.xbox.dynamic.handler

import android.content.Context
import android.os.Build
import com.evlarix.xbox.dynamic.controller.XPluginController
import com.evlarix.xbox.dynamic.model.BaseModel
import com.evlarix.xbox.sdk.core.Constants
import com.evlarix.xbox.sdk.utils.DeviceUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CrashHandler private constructor(): Thread.UncaughtExceptionHandler {

    private val info = JSONObject()
    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        Logger.d("Crash handler is initialized.")
    }

    companion object {
        @Volatile
        private var instance: CrashHandler? = null
        fun getInstance(): CrashHandler? {
            if (instance == null) {
                synchronized(CrashHandler::class.java) {
                    if (instance == null) {
                        instance = CrashHandler()
                    }
                }
            }
            return instance
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        handleException(e)
        // Give the crash report a moment before the process is terminated
        try {
            Thread.sleep(2000)
        } catch (ignored: Exception) {
        }
        exitProcess(0)
    }

    private fun handleException(e: Throwable) {
        CoroutineScope(Dispatchers.Main).launch {
        }
        CoroutineScope(Dispatchers.IO).launch {
            val crashInfo = getLogSummary(e)
            XPluginController.getInstance()?.uploadCrash(crashInfo)
            Logger.e("Crash info: $crashInfo")
        }
    }

    private fun getLogHeader() {
        info.put("time", mDateFormat.format(Date()))

        try {
            val baseModel = BaseModel.Builder().build(Utils.getContext()!!)
            baseModel.device?.let { info.put("device", it) }
        } catch (e: Exception) {
        }

        info.put("sdk_info", JSONObject().apply {
            put("xbox_sdk_ver", Constants.VERSION)
            put("xbox_dynamic_ver", com.evlarix.xbox.dynamic.core.Constants.VERSION)
        })

        info.put("base_info", JSONObject().apply {
            put("model", DeviceUtils.getModel())
            put("brand", DeviceUtils.getDeviceBrand())
            put("hardware", DeviceUtils.getDeviceHardware())
            put("manufacturer", DeviceUtils.getDeviceManufacturer())
            put("android_ver", DeviceUtils.getAndroidVersion())
            put("android_api", Build.VERSION.SDK_INT.toString())
            put("app_ver_name", DeviceUtils.getAppVersionName())
            put("app_ver", DeviceUtils.getAppVersionCode().toString())
        })
    }

    private fun getLogSummary(e: Throwable): JSONObject {
        getLogHeader()
        info.put("stack_trace", JSONObject().apply {
            put("exception", e::class.java)
            put("message", e.message)
            put("indices", JSONArray().apply {
                for (i in 0 until e.stackTrace.size) {
                    put(JSONObject().apply {
                        put("trace_index", i + 1)
                        put("class", e.stackTrace[i].className)
                        put("method", e.stackTrace[i].methodName)
                        put("file", e.stackTrace[i].fileName)
                        put("line", e.stackTrace[i].lineNumber)
                    })
                }
            })
        })

        return info
    }
}
