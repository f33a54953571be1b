package com.evlarix.xbox.dynamic.task

import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.sdk.utils.Utils
import java.io.File
import java.util.TimerTask

/**
 * 删除私有目录中超过 MAX_FILE_AGE 的文件
 */
class XBoxPrivateDirCleanTask : TimerTask() {
    override fun run() {
        val context = Utils.getContext() ?: return
        cleanOldFiles(File(context.filesDir, Constants.XBOX_PRIVATE_DIR))
    }
}

internal fun cleanOldFiles(dir: File) {
    val deadline = System.currentTimeMillis() - Constants.MAX_FILE_AGE
    dir.walkBottomUp().filter { it.isFile && it.lastModified() < deadline }.forEach { it.delete() }
}
