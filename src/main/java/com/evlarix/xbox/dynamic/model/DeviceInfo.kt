package com.evlarix.xbox.dynamic.model

import com.evlarix.xbox.sdk.utils.DeviceUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class DeviceInfo {
    var adid: String? = null; private set
    var oaid: String? = null; private set
    @Deprecated("已经废弃 (服务端需要参数, 兼容低版本)")
    private val oaid2 = ""
    var imei: String? = null; private set
    var devVersion: String? = null; private set
    var name: String? = null; private set
    var brand: String? = null; private set
    var model: String? = null; private set
    var manufacturer: String? = null; private set
    var hardware: String? = null; private set
    var cpuCore: String? = null; private set
    var cpuArchitecture: String? = null; private set
    var osName: String? = null; private set
    var osVersion: String? = null; private set
    var osLanguage: String? = null; private set
    var network: String? = null; private set
    var packageName: String? = null

    fun getJSONObject(): JSONObject {
        val json = JSONObject()
        try {
            json.put(FieldName.ADID.nick, this.adid ?: "")
            json.put(FieldName.OAID.nick, this.oaid ?: "")
            json.put(FieldName.OAID2.nick, this.oaid2)

            json.put(FieldName.IMEI.nick, this.imei)
            json.put(FieldName.DEV_VERSION.nick, this.devVersion)

            json.put(FieldName.NAME.nick, this.name)
            json.put(FieldName.BRAND.nick, this.brand)
            json.put(FieldName.MODEL.nick, this.model)
            json.put(FieldName.MANUFACTURER.nick, this.manufacturer)
            json.put(FieldName.HARDWARE.nick, this.hardware)
            json.put(FieldName.CPU_CORE.nick, this.cpuCore)
            json.put(FieldName.CPU_ARCHITECTURE.nick, this.cpuArchitecture)
            json.put(FieldName.OS_NAME.nick, this.osName)
            json.put(FieldName.OS_VERSION.nick, this.osVersion)
            json.put(FieldName.OS_LANGUAGE.nick, this.osLanguage)
            json.put(FieldName.NETWORK.nick, this.network)
            json.put(FieldName.PACKAGE_NAME.nick, this.packageName)
        } catch (exception: JSONException) {
            Logger.e(exception.message!!)
        }
        return json
    }

    private enum class FieldName(val nick: String) {
        ADID("adid"), OAID("oaid"), OAID2("oaid2"), IMEI("imei"),
        DEV_VERSION("dev_version"),
        NAME("name"), BRAND("brand"), MODEL("model"),
        MANUFACTURER("manufacturer"), HARDWARE("hardware"),
        CPU_CORE("cpu_core"), CPU_ARCHITECTURE("cpu_architecture"),
        OS_NAME("os_name"), OS_VERSION("os_version"), OS_LANGUAGE("os_language"),
        NETWORK("network"),
        PACKAGE_NAME("package_name")
    }

    /**
     * 构建器
     */
    @Deprecated("建议在 LoginModel 里面获取实例, 直接使用容易导致初始化顺序错乱")
    @Suppress("Deprecation")
    class Builder {
        companion object {
            private var deviceInfo: DeviceInfo? = null
        }
        fun build() : DeviceInfo {
            deviceInfo = DeviceInfo()

            deviceInfo!!.packageName = Utils.getContext()!!.packageName
            deviceInfo!!.devVersion = DeviceUtils.getDeviceId()
            deviceInfo!!.adid = DeviceUtils.getAdid()

            deviceInfo!!.name = DeviceUtils.getDeviceProduct()
            deviceInfo!!.hardware = DeviceUtils.getDeviceHardware()
            deviceInfo!!.brand = DeviceUtils.getDeviceBrand()
            deviceInfo!!.model = DeviceUtils.getModel()

            deviceInfo!!.osLanguage = DeviceUtils.getDeviceDefaultLanguage()
            deviceInfo!!.oaid = DeviceUtils.getOaid()
            deviceInfo!!.manufacturer = DeviceUtils.getDeviceManufacturer()
            deviceInfo!!.network = DeviceUtils.getNetworkState()

            deviceInfo!!.osVersion = DeviceUtils.getAndroidVersion()
            deviceInfo!!.osName = "Android"

            deviceInfo!!.cpuCore = DeviceUtils.getNumCores().toString()
            deviceInfo!!.cpuArchitecture = DeviceUtils.getDeviceCPU()

            deviceInfo!!.imei = DeviceUtils.getIMEI()

            return deviceInfo!!
        }
    }

}
