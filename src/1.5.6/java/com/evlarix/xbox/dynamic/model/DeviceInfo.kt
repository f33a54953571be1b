package com.evlarix.xbox.dynamic.model

import com.evlarix.xbox.sdk.utils.DeviceUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * 设备信息
 */
class DeviceInfo {
    /** adid */
    var adid: String? = null
        private set
    /** oaid */
    var oaid: String? = null
        private set
    /** oaid2 (已经废弃, 服务端需要参数, 兼容低版本) */
    @Deprecated("已经废弃 (服务端需要参数, 兼容低版本)")
    private val oaid2 = ""
    /** imei */
    var imei: String? = null
        private set
    /** devVersion */
    var devVersion: String? = null
        private set
    /** name */
    var name: String? = null
        private set
    /** brand */
    var brand: String? = null
        private set
    /** model */
    var model: String? = null
        private set
    /** manufacturer */
    var manufacturer: String? = null
        private set
    /** hardware */
    var hardware: String? = null
        private set
    /** cpu_core */
    var cpuCore: String? = null
        private set
    /** cpu_architecture */
    var cpuArchitecture: String? = null
        private set
    /** os_name */
    var osName: String? = null
        private set
    /** os_version */
    var osVersion: String? = null
        private set
    /** os_language */
    var osLanguage: String? = null
        private set
    /** network */
    var network: String? = null
        private set
    /** packageName */
    var packageName: String? = null

    fun getJSONObject(): JSONObject {
        val json = JSONObject()
        try {
            json.put(FieldName.ADID.nick, adid)
            json.put(FieldName.OAID.nick, oaid)
            json.put(FieldName.OAID2.nick, oaid2)
            json.put(FieldName.IMEI.nick, imei)
            json.put(FieldName.DEV_VERSION.nick, devVersion)
            json.put(FieldName.NAME.nick, name)
            json.put(FieldName.BRAND.nick, brand)
            json.put(FieldName.MODEL.nick, model)
            json.put(FieldName.MANUFACTURER.nick, manufacturer)
            json.put(FieldName.HARDWARE.nick, hardware)
            json.put(FieldName.CPU_CORE.nick, cpuCore)
            json.put(FieldName.CPU_ARCHITECTURE.nick, cpuArchitecture)
            json.put(FieldName.OS_NAME.nick, osName)
            json.put(FieldName.OS_VERSION.nick, osVersion)
            json.put(FieldName.OS_LANGUAGE.nick, osLanguage)
            json.put(FieldName.NETWORK.nick, network)
            json.put(FieldName.PACKAGE_NAME.nick, packageName)
        } catch (e: JSONException) {
            Logger.e(e.message!!)
        }
        return json
    }

    class Builder() {
        fun build(): DeviceInfo {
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

        companion object {
            private var deviceInfo: DeviceInfo? = null
        }
    }

    private enum class FieldName(val nick : String) {
        ADID("adid"),
        OAID("oaid"),
        OAID2("oaid2"),
        IMEI("imei"),
        DEV_VERSION("dev_version"),
        NAME("name"),
        BRAND("brand"),
        MODEL("model"),
        MANUFACTURER("manufacturer"),
        HARDWARE("hardware"),
        CPU_CORE("cpu_core"),
        CPU_ARCHITECTURE("cpu_architecture"),
        OS_NAME("os_name"),
        OS_VERSION("os_version"),
        OS_LANGUAGE("os_language"),
        NETWORK("network"),
        PACKAGE_NAME("package_name");
    }

}
