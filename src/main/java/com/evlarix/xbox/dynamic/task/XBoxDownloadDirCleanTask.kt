package com.evlarix.xbox.dynamic.task

import android.os.Environment
import com.evlarix.xbox.dynamic.core.Constants
import java.io.File
import java.util.TimerTask

/**
 * 删除下载目录中超过 MAX_FILE_AGE 的文件
 */
class XBoxDownloadDirCleanTask : TimerTask() {
    @Suppress("DEPRECATION")
    override fun run() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        cleanOldFiles(File(downloads, Constants.DOWNLOAD_DIR))
    }
}
