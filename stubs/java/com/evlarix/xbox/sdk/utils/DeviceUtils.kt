// Stand-in for the XBox SDK's DeviceUtils: device facts from Build, the settings and the package manager.
package com.evlarix.xbox.sdk.utils

import android.annotation.SuppressLint
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.util.Locale

object DeviceUtils {
    // set by the OAID service (MiitHelper)
    @Volatile
    internal var oaid: String? = null

    fun getOaid(): String? = oaid

    @SuppressLint("HardwareIds")
    fun getDeviceId(): String? =
        Utils.getContext()?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }

    fun getAdid(): String? = getDeviceId()

    // no IMEI without READ_PRIVILEGED_PHONE_STATE on Android 10 and later
    fun getIMEI(): String = ""

    fun getDeviceProduct(): String = Build.PRODUCT

    fun getDeviceHardware(): String = Build.HARDWARE

    fun getDeviceBrand(): String = Build.BRAND

    fun getModel(): String = Build.MODEL

    fun getDeviceManufacturer(): String = Build.MANUFACTURER

    fun getDeviceDefaultLanguage(): String = Locale.getDefault().language

    fun getAndroidVersion(): String = Build.VERSION.RELEASE

    fun getNumCores(): Int = Runtime.getRuntime().availableProcessors()

    fun getDeviceCPU(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    @Suppress("DEPRECATION")
    fun getNetworkState(): String {
        val cm = Utils.getContext()?.getSystemService(ConnectivityManager::class.java)
        val info = cm?.activeNetworkInfo ?: return "none"
        return if (info.type == ConnectivityManager.TYPE_WIFI) "wifi" else info.typeName?.lowercase() ?: "unknown"
    }

    private fun packageInfo() = Utils.getContext()!!.let { it.packageManager.getPackageInfo(it.packageName, 0) }

    fun getAppVersionName(): String = packageInfo().versionName ?: ""

    fun getAppVersionCode(): Long = PackageInfoCompat.getLongVersionCode(packageInfo())
}
