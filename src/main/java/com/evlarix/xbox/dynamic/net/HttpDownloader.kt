/*
 * Downloads a file over HTTP into a directory and reports progress, completion, failure and pause
 * through Listener. download first checks for an existing finished file. It reuses that file
 * unless the file is older than 24 hours or reDownload is set. It then uses OkDownload when that
 * library's DownloadTask class can be loaded, and otherwise falls back to a plain
 * HttpURLConnection read loop. Both paths write to a hidden temporary file named "." + fileName +
 * TMP_SUFFIX and rename it to fileName on success. The volatile isPaused flag is shared between
 * the caller (cancelDownload, resumeDownload), the fallback read loop and the OkDownload callback.
 */
package com.evlarix.xbox.dynamic.net

import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownloadProvider
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.Util
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.utils.ApkUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HttpDownloader {
    /**
     * Progress is an integer percentage. Callbacks are not posted to the UI thread: they run on
     * OkDownload's worker thread, or on the thread that called download in the fallback path.
     */
    interface Listener {
        fun onProgressUpdate(progress: Int)

        //下载完毕
        fun onDownloadComplete(file: File)

        //下载失败
        fun onDownloadFailed(error: String?)

        //主动停止
        fun onDownloadPaused()

    }

    /**
     * Used after a leading dot, so "app.apk" is written as ".app.apk.XBoxTmp" until it is renamed.
     */
    private val TMP_SUFFIX=".XBoxTmp"

    /**
     * Written by cancelDownload, resumeDownload and the OkDownload listener, and read inside the
     * fallback read loop, which can run on a different thread.
     */
    @Volatile
    private var isPaused = false
    /**
     * Set only on the OkDownload path and replaced by each download call, so cancelDownload and
     * resumeDownload act on the most recent task only.
     */
    private var okTask: DownloadTask? = null
    private var okListener: DownloadListener? = null

    companion object {
        /**
         * Checked once per process by loading the class by name, so a build without OkDownload
         * falls back to httpDownload instead of failing.
         */
        private val useOkDownloader: Boolean by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            try {
                Class.forName("com.liulishuo.okdownload.DownloadTask")
                true
            } catch (ex: Exception) {
                false
            }
        }
    }

    /**
     * 下载
     * @param url 下载链接地址
     * @param fileName 文件名
     * @param downloadDir 下载到指定目录
     * @param reDownload 如果文件存在,是否先删除再下载
     * **/
    fun download(
        url: String,
        fileName: String,
        downloadDir: File,
        listener: Listener?,
        reDownload: Boolean = false,
    ) {
        // Cleared so that a cancel from an earlier download does not stop this one at its first
        // chunk.
        isPaused = false

        val file = File(downloadDir, fileName);
        //超过24小时的旧文件会被删除,否则直接使用已下载的文件
        if (file.exists() && !deleteFileIfOlderThan24Hours(file)) {
            // deleteFileIfOlderThan24Hours deletes a stale file as a side effect, so an old file
            // falls through to a fresh download. A recent file is either deleted (reDownload) or
            // reported complete at once, with no network request.
            when (reDownload) {
                //再次下载链接
                true -> file.delete()

                false -> {
                    listener?.onDownloadComplete(file)
                    return
                }
            }
        }

        if (useOkDownloader) {
            // Gives OkDownload its context before the task is built.
            OkDownloadProvider.context = Utils.getContext()

            // Progress callbacks are throttled to one every 300 ms, and the temporary name matches
            // the one httpDownload uses.
            okTask = DownloadTask.Builder(url, downloadDir)
                .setFilename(".$fileName${TMP_SUFFIX}")
                .setMinIntervalMillisCallbackProcess(300)
                // 如果文件已经下载完毕,回调
                .setPassIfAlreadyCompleted(!reDownload)
                // 回调不需要放到UI线程
                .setAutoCallbackToUIThread(false)
                .setPriority(10)
                .build()

            okListener = OkDownloadListener(this, listener, fileName);
            // enqueue returns immediately; the outcome arrives later through
            // OkDownloadListener.taskEnd.
            okTask!!.enqueue(okListener)
        } else {
            // Runs synchronously, so download blocks the caller until the transfer ends, fails or
            // is paused.
            httpDownload(url, fileName, downloadDir, listener, reDownload)
        }
    }

    /**
     * 不使用OkDownload时,使用此方式进行下载
     * 比较原始的下载方案,只提供了基础的能力,如暂停/回调等
     * **/
    private fun httpDownload(url: String, fileName: String, downloadDir: File, listener: Listener?, reDownload: Boolean = false) {
        var connection: HttpURLConnection? = null
        try {
            // 检查下载目录是否存在，如果不存在则创建
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }

            // 检查文件是否已存在，实现断点续传
            var downloadedSize = 0L
            // The length of the temporary file is the resume offset. A temporary file older than
            // 24 hours is deleted, and the download starts from 0.
            val tmpFile = File(downloadDir, ".${fileName}${TMP_SUFFIX}")
            if (tmpFile.exists()) {
                //临时文件未超过24小时则从已下载的位置续传
                if (!deleteFileIfOlderThan24Hours(tmpFile.absoluteFile))
                    downloadedSize = tmpFile.length()
            }

            // 打开URL连接
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = Constants.REQ_TIMEOUT
            connection.readTimeout = Constants.REQ_TIMEOUT

            // Always sent, as "bytes=0-" for a fresh start. For example, 1000 bytes already on
            // disk gives "bytes=1000-".
            connection.setRequestProperty("Range", "bytes=$downloadedSize-")

            val responseCode = connection.responseCode
            // 服务器忽略了Range, 返回的是完整文件, 从头写入
            if (responseCode == HttpURLConnection.HTTP_OK) downloadedSize = 0
            when (responseCode) {
                // totalSize is the offset plus the remaining Content-Length. For example, 1000
                // bytes already on disk and a 206 with length 4000 gives 5000. A missing header
                // gives 0, and then progress is never reported.
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL -> {
                    // 获取文件总大小
                    val totalSize = downloadedSize +
                            (connection.getHeaderField("Content-Length")?.toLongOrNull() ?: 0)

                    // 读取输入流，并写入文件
                    connection.inputStream.use { input ->
                        FileOutputStream(tmpFile, downloadedSize > 0).use { output ->
                            val buffer = ByteArray(4096)
                            // Append mode applies only when resuming with downloadedSize above 0.
                            var bytesRead: Int
                            // The pause check runs after each read of up to 4096 bytes, and the
                            // chunk just read is dropped unwritten. This keeps the temporary
                            // file's length equal to the bytes counted, so the next Range offset
                            // stays correct.
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                // 如果下载被暂停，则停止下载并退出
                                if (isPaused) {
                                    break
                                }

                                output.write(buffer, 0, bytesRead)
                                downloadedSize += bytesRead

                                // 更新进度
                                if (totalSize > 0) {
                                    // The multiplication is done in Long before toInt. For
                                    // example, 2500 of 5000 gives 50. The listener is called for
                                    // every chunk, with no throttling.
                                    val progress = ((downloadedSize * 100) / totalSize).toInt()
                                    listener?.onProgressUpdate(progress)
                                }
                            }

                            // 下载完成，重命名文件
                            if (isPaused) {
                                // The temporary file is kept. In this path, resumeDownload only
                                // clears the flag, so download must be called again to continue
                                // from the saved length.
                                listener?.onDownloadPaused()
                            } else {
                                //把文件名称修复成应有的名称
                                val realFile = File(downloadDir, fileName);
                                // The temporary file is renamed to its final name in the same
                                // directory before completion is reported.
                                tmpFile.renameTo(realFile)
                                listener?.onDownloadComplete(realFile)
                            }
                        }
                    }
                }

                else -> {
                    //失败,报告错误
                    listener?.onDownloadFailed("Server returned HTTP $responseCode")
                }
            }
        } catch (e: Exception) {
            // Covers bad URLs, timeouts and I/O errors. The message passed on may be null.
            listener?.onDownloadFailed(e.message)
            e.printStackTrace()
        } finally {
            try {
                // 关闭连接
                connection?.disconnect()
            } catch (e: IOException) {
                listener?.onDownloadFailed(e.message)
            }
        }
    }

    /**
     * 主动停止
     * **/
    fun cancelDownload() {
        // The flag is set first so the fallback loop stops at its next chunk. For OkDownload,
        // cancel ends in taskEnd with CANCELED, which reports onDownloadPaused.
        isPaused = true
        if (useOkDownloader && okTask != null)
            okTask?.cancel()
    }


    /**
     * 恢复下载
     * **/
    fun resumeDownload() {
        // Only the OkDownload path restarts here: the same task is enqueued again with the same
        // listener.
        isPaused = false
        if (useOkDownloader && okTask != null) {
            okTask?.enqueue(okListener)
        }
    }

    //超过24小时的文件会被删除,返回文件是否已超过24小时
    private fun deleteFileIfOlderThan24Hours(file: File): Boolean {
        // 检查文件是否存在
        if (!file.exists())
            // A missing file counts as not old, so callers treat it like a fresh file.
            return false

        // 获取文件的最后修改时间的毫秒数
        val lastModified = file.lastModified()

        // 获取当前时间的毫秒数
        val currentTime = System.currentTimeMillis()

        // 计算24小时的毫秒数
        val twentyFourHoursInMilliseconds = 24 * 60 * 60 * 1000

        // 检查文件是否超过24小时
        if (currentTime - lastModified > twentyFourHoursInMilliseconds) {
            // For example, a file modified 25 hours ago is 90,000,000 ms old, above 86,400,000, so
            // it is deleted here. If no context is available, nothing is deleted, but true is
            // still returned.
            Utils.getContext()?.let { ApkUtils.deleteFile(it, file) }
            // 不检查是否删除成功
            return true
        }
        return false
    }

    /*
    * 基于OkDownload的下载回调
    * */
    private class OkDownloadListener(
        private val httpDownloader: HttpDownloader,
        private val listener: Listener?,
        private val fileName: String
    ) : DownloadListener4WithSpeed() {
        /**
         * Set in infoReady and read in progress. It stays 0 until infoReady runs, so no progress
         * is reported before then.
         */
        @Volatile
        private var totalSize = 0L;

        override fun taskStart(task: DownloadTask) {
            Logger.d("OkDownload start download.")
        }

        override fun connectTrialStart(
            task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>,
        ) {
            Logger.d("OkDownload connectTrialStart")
        }

        override fun connectTrialEnd(
            task: DownloadTask, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>,
        ) {
            Logger.d("OkDownload connectTrialEnd code: $responseCode")
        }

        override fun infoReady(
            task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel,
        ) {
            Logger.d("OkDownload infoReady fromBreakpoint: $fromBreakpoint id: ${model.id} currentOffset: ${model.currentOffset} info: ${model.info}")
            totalSize = info.totalLength;
        }

        override fun connectStart(
            task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>,
        ) {
            Logger.d("OkDownload connectStart block: $blockIndex")
        }

        override fun connectEnd(
            task: DownloadTask,
            blockIndex: Int,
            responseCode: Int,
            responseHeaderFields: MutableMap<String, MutableList<String>>,
        ) {
            Logger.d("OkDownload connectEnd block: $blockIndex code: $responseCode")
        }

        override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
            Logger.d("OkDownload fetchStart block: $blockIndex length: $contentLength")
        }

        /**
         * Per-block progress is ignored; overall progress comes from progress().
         */
        override fun progressBlock(
            task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator,
        ) {
        }

        override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
            Logger.d("OkDownload progress Offset: ${Util.humanReadableBytes(currentOffset, false)} speed: ${taskSpeed.speed()}")

            // Copied once so the check and the division use the same value.
            val total = totalSize
            if (total > 0) {
                // For example, 3 MB done of 12 MB total gives 25.
                val progress = ((currentOffset * 100) / total).toInt()
                listener?.onProgressUpdate(progress)
            }
        }

        override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {
            Logger.d("OkDownload fetchEnd block: $blockIndex length: $contentLength")
        }

        override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {
            Logger.d("OkDownload blockEnd block: $blockIndex speed: ${blockSpeed.speed()}")
        }

        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
            Logger.i("OkDownload taskEnd cause: $cause speed: ${taskSpeed.speed()}")
            when (cause) {
                EndCause.COMPLETED -> {
                    // First tries fileName in the same directory. If that rename fails, it tries
                    // the name without extension plus "_" plus the current millis plus ".apk", for
                    // example "game_<millis>.apk". If that also fails, the temporary file itself
                    // is reported.
                    val file = task.file!!;
                    var realFile = File(file.parentFile, fileName);
                    if (!task.file!!.renameTo(realFile)) {
                        Logger.w("Rename file failed. using random filenames.")
                        //如果改名字失败,则使用带时间戳的文件名防止冲突
                        realFile = File(
                            task.file!!.parentFile,
                            "${realFile.nameWithoutExtension}_${System.currentTimeMillis()}.apk"
                        )
                        if (!task.file!!.renameTo(realFile)) {
                            Logger.w("Rename file failed. directly use temporary files.")
                            //仍然失败则直接使用临时文件
                            realFile = task.file!!
                        }
                    }
                    listener?.onDownloadComplete(realFile)
                }

                EndCause.CANCELED -> {
                    // Sets the outer flag so isPaused also reads true when the cancel came from
                    // OkDownload rather than from cancelDownload.
                    httpDownloader.isPaused = true;
                    listener?.onDownloadPaused()
                }

                EndCause.ERROR -> {
                    // Passes on the underlying exception's message, which may be null.
                    listener?.onDownloadFailed(realCause?.message)
                }

                else -> {
                    // Any other end cause is reported as failed, with the enum constant's name as
                    // the message.
                    listener?.onDownloadFailed(cause.name)
                }
            }
        }
    }
}
