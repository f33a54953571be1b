/*
 * Wraps Android's DownloadManager to start downloads into the public Downloads directory, watch
 * their progress, cancel them and find the saved file. The caller keeps the ID that download
 * returns and passes it to the other methods. getDownloadProgress polls the system every 500 ms on
 * the IO dispatcher and emits one DownloadProgress per poll until the task succeeds, fails or
 * disappears. Progress is a percentage from calculateProgress: it is fixed at 0 for pending or
 * failed tasks and at 100 for a successful one.
 */
package com.evlarix.xbox.dynamic.net

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class OSDownloader(
    private val context: Context
) {

    companion object {
        private val cancelMap = mutableMapOf<String, String>()
    }

    /**
     * Obtained once per instance from the given context and shared by every method.
     */
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager


    /**
     * 使用 DownloadManager 下载指定 URL 的文件到公共下载目录
     * @param url 要下载的文件的 URL
     * @param fileName 下载后保存的文件名
     * @return 下载任务的 ID
     */
    fun download(url: String, fileName: String): Long {
        // Roaming is excluded, so the system will not use a roaming mobile connection for this
        // task; the notification stays visible after completion.
        val request = DownloadManager.Request(Uri.parse(url))
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setAllowedOverRoaming(false)
            .setTitle(fileName)
            .setDescription("Downloading...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        // The returned ID is the only handle to this task for progress queries, cancellation and
        // file lookup.
        return downloadManager.enqueue(request)
    }

    /**
     * 获取下载进度并返回 Flow
     * @param downloadId 下载任务的 ID
     * @return 下载进度的 Flow
     */
    fun getDownloadProgress(downloadId: Long): Flow<DownloadProgress> = flow {
        var isDownloading = true

        while (isDownloading) {
            // A new query runs on each pass, so every emission reflects the current system state.
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = downloadManager.query(query)

            try {
                if (cursor.moveToFirst()) {
                    val bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    // DownloadManager reports -1 when the size is not yet known, and
                    // calculateProgress turns that into 0.
                    val totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                    // Any status not listed emits nothing, and polling continues.
                    when (status) {
                        DownloadManager.STATUS_PENDING -> emit(DownloadProgress(downloadId, 0, DownloadStatus.PENDING))
                        DownloadManager.STATUS_RUNNING -> emit(DownloadProgress(downloadId, calculateProgress(bytesDownloaded, totalBytes), DownloadStatus.RUNNING))
                        DownloadManager.STATUS_PAUSED -> emit(DownloadProgress(downloadId, calculateProgress(bytesDownloaded, totalBytes), DownloadStatus.PAUSED))
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            emit(DownloadProgress(downloadId, 100, DownloadStatus.SUCCESSFUL))
                            isDownloading = false
                        }
                        DownloadManager.STATUS_FAILED -> {
                            emit(DownloadProgress(downloadId, 0, DownloadStatus.FAILED))
                            isDownloading = false
                        }
                    }
                } else {
                    // 下载任务已被移除(取消), 结束轮询
                    isDownloading = false
                }
            } finally {
                // The cursor is closed even when emit throws, for example when the collector is
                // cancelled.
                cursor.close()
            }
            // The delay also runs after a terminal status, so the flow completes about 500 ms
            // after its last emission; delay is also where cancellation takes effect.
            delay(500) // 500ms 间隔
        }
    }.flowOn(Dispatchers.IO)

    /**
     * 取消下载任务
     * @param downloadId 下载任务的 ID
     */
    fun cancelDownload(downloadId: Long) {
        // Removing the task makes a running getDownloadProgress find no row on its next poll and
        // stop without emitting.
        downloadManager.remove(downloadId)
    }

    /**
     * 获取下载完成后的文件
     * @param downloadId 下载任务的 ID
     * @return 下载的文件对象，如果查询不到本地路径则返回 null
     */
    fun getDownloadedFile(downloadId: Long): File? {
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        // Returns null when the task row is gone or has no local URI yet.
        if (cursor.moveToFirst()) {
            val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val uriString = cursor.getString(columnIndex)
            if (uriString != null) {
                val uri = Uri.parse(uriString)
                cursor.close()
                // Uses the path part of the file URI; !! throws if the URI has no path.
                return File(uri.path!!)
            }
        }

        cursor.close()
        return null
    }

    /**
     * 计算下载进度百分比
     * @param bytesDownloaded 已下载字节数
     * @param totalBytes 总字节数
     * @return 下载进度百分比
     */
    private fun calculateProgress(bytesDownloaded: Int, totalBytes: Int): Int {
        // The fraction is truncated, not rounded: 512 of 2048 gives 25, and 2047 of 2048 gives
        // 99.95, which becomes 99.
        return if (totalBytes > 0) {
            ((bytesDownloaded.toFloat() / totalBytes) * 100).toInt()
        } else {
            0
        }
    }

    /**
     * One poll result: the task ID, a percentage from 0 to 100, and the mapped status.
     */
    data class DownloadProgress(
        val downloadId: Long,
        val progress: Int,
        val status: DownloadStatus
    )
}
