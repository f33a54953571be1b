/*
 * String helpers that split downloaded file names of the form name_version.type and compare
 * version strings numerically.
 */
package com.evlarix.xbox.dynamic.utils

import com.evlarix.xbox.sdk.utils.DeviceUtils

object XBoxUtils {
    /**
     * 通过URL获取下载文件名称
     */
    fun getFileNameByUrl(url: String): String{
        // With no slash, lastIndexOf gives -1, so the whole URL comes back; "a/b/app_1.2.zip"
        // gives "app_1.2.zip".
        return url.substring(url.lastIndexOf("/") + 1);
    }
    /**
     * 通过文件名称获取文件对应名称
     */
    fun getNameByFileName(fileName: String): String{
        // This throws if the name has no underscore, since indexOf returns -1.
        return fileName.substring(0, fileName.indexOf("_"));
    }
    /**
     * 通过文件名称获取类型
     */
    fun getTypeByFileName(fileName: String): String{
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }
    /**
     * 通过文件名称获取版本名称
     */
    fun getVerByFileName(fileName: String): String{
        // For example, "app_1.2.3.apk" gives "1.2.3".
        return fileName.substring(fileName.indexOf('_')+1, fileName.lastIndexOf('.'));
    }
    /**
     * 获取App版本号
     */
    fun getAppVersion(): String{
        return DeviceUtils.getAppVersionCode().toString() +"_"+ DeviceUtils.getAppVersionName()
    }
    // 分割版本号为数值部分的List
    private fun splitVersion(version: String): List<Int> {
        // For example, "v1.2-beta3" gives [1, 2, 3]; empty pieces and numbers too large for Int
        // are dropped.
        return version.split(Regex("[^\\d]+"))
            .mapNotNull { it.toIntOrNull() }
    }
    /**
     * 比较两个版本号, 如果版本号1比版本号2高返回1，如果版本号1比版本号2低返回-1，如果版本号1等于版本号2返回0
     */
    fun compareVersions(version1: String, version2: String): Int {
        val parts1 = splitVersion(version1)
        val parts2 = splitVersion(version2)
        // Missing parts count as 0, so "1.2" equals "1.2.0", and the first unequal part decides
        // the sign.
        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            val comparison = (parts1.getOrNull(i) ?: 0).compareTo(parts2.getOrNull(i) ?: 0)
            if (comparison != 0) {
                return comparison
            }
        }
        return 0
    }
}
