/*
 * Downloads a URL into a directory using OkDownload when that library's class loads at runtime,
 * and otherwise a plain HttpURLConnection read loop on the calling thread. Both paths write to a
 * hidden temp file named "." + fileName + TMP_SUFFIX, rename it to fileName on success and report
 * through Listener. The volatile isPaused flag is shared: cancelDownload sets it, the
 * HttpURLConnection loop polls it, and the OkDownload listener sets it on cancellation.
 * resumeDownload re-enqueues the stored task and listener, so download must have run first, and
 * OkDownload callbacks are not moved to the UI thread.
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
import com.evlarix.xbox.sdk.utils.FileUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.LazyThreadSafetyMode

/**
 * An instance tracks one OkDownload task at a time; calling download again replaces okTask and
 * okListener.
 */
class HttpDownloader {

    /**
     * Progress values are whole percentages computed from byte counts; error may be null when the
     * exception had no message.
     */
    interface Listener {
        fun onDownloadComplete(file: File)
        fun onDownloadFailed(error: String?)
        fun onDownloadPaused()
        fun onProgressUpdate(progress: Int)
    }

    /**
     * Read by the copy loop while cancelDownload or OkDownloadListener may set it from another
     * thread, so the write must be visible without locking.
     */
    @Volatile
    private var isPaused = false
    private var okListener: DownloadListener? = null
    private var okTask: DownloadTask? = null
    private val TMP_SUFFIX = ".XBoxTmp"

    fun download(url: String,
                 fileName: String,
                 downloadDir: File,
                 listener: Listener?,
                 reDownload: Boolean = false)
    {
        // Cleared so a pause left over from an earlier run does not stop this one after its first
        // read.
        isPaused = false

        val targetFile = File(downloadDir, fileName)
        // An existing final file counts as finished when FileUtils.deleteFileIfOlderThan24Hours
        // returns false for it; with reDownload it is deleted and fetched again instead.
        if (targetFile.exists() && !FileUtils.deleteFileIfOlderThan24Hours(targetFile)) {
            if (!reDownload) {
                listener?.onDownloadComplete(targetFile)
                return
            }
            targetFile.delete()
        }

        if (!useOkDownloader) {
            httpDownload(url, fileName, downloadDir, listener, reDownload)
            return
        }

        OkDownloadProvider.context = Utils.getContext()
        // For fileName "a.zip" OkDownload writes ".a.zip.XBoxTmp" in downloadDir;
        // setPassIfAlreadyCompleted(!reDownload) lets OkDownload skip a task it already finished
        // unless a fresh download was asked for.
        okTask = DownloadTask.Builder(url, downloadDir)
            .setFilename(".$fileName"+TMP_SUFFIX)
            .setMinIntervalMillisCallbackProcess(300)
            .setPassIfAlreadyCompleted(!reDownload)
            .setAutoCallbackToUIThread(false)
            .setPriority(10)
            .build()
        // Kept so resumeDownload can enqueue the same task with the same callbacks.
        okListener = OkDownloadListener(this, listener, fileName)
        okTask?.enqueue(okListener)
    }

    private fun httpDownload(url: String, fileName: String, downloadDir: File, listener: Listener?, reDownload: Boolean = false) {
        var urlConnection: HttpURLConnection? = null
        try {
            if (!downloadDir.exists()) downloadDir.mkdirs()

            var downloadedBytes = 0L
            // Same temp name as the OkDownload path, so a partial file left here is found by the
            // next call.
            val file = File(downloadDir, ".$fileName"+TMP_SUFFIX)
            if (file.exists()) {
                // A partial file is kept unless the FileUtils check returns true, and its length
                // becomes the resume offset.
                if (!FileUtils.deleteFileIfOlderThan24Hours(file.absoluteFile)) {
                    downloadedBytes = file.length()
                }
            }

            val urlObj = URL(url)
            urlConnection = urlObj.openConnection() as HttpURLConnection
            val con = urlConnection
            con.requestMethod = "GET"
            con.connectTimeout = Constants.REQ_TIMEOUT
            con.readTimeout = Constants.REQ_TIMEOUT

            // With no partial file this sends "bytes=0-", asking for the whole body.
            con.setRequestProperty("Range", "bytes=$downloadedBytes-")

            val responseCode = con.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) downloadedBytes = 0 // 服务器不支持续传, 从头写
            when (responseCode) {
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_PARTIAL -> {
                    val lengthStr = con.getHeaderField("Content-Length")
                    val length: Long = lengthStr?.toLongOrNull() ?: 0
                    // For a 206 reply Content-Length counts only the remaining bytes: 1000 bytes
                    // on disk plus a length of 3000 gives total 4000. A 200 reply without the
                    // header leaves total 0, so no progress is reported.
                    val total = downloadedBytes + length // 总大小

                    con.inputStream.use { input ->
                        val outputFile = file
                        FileOutputStream(outputFile, downloadedBytes > 0).use { output ->

                            val buffer = ByteArray(4096)
                            var bytesRead: Int
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                // The pause check follows the read, so the bytes just read are
                                // dropped unwritten and the file length still matches what was
                                // written, which is the offset the next Range request uses.
                                if (isPaused) break

                                output.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead
                                // For example, 2000 of 4000 bytes reports 50.
                                if (total > 0) {
                                    listener?.onProgressUpdate(
                                        (downloadedBytes * 100 / total).toInt()
                                    )
                                }
                            }

                            // A paused run keeps the temp file; on this path resumeDownload only
                            // clears the flag, and continuing takes another download call, which
                            // resumes from the file's length.
                            if (isPaused) {
                                listener?.onDownloadPaused()
                            } else {
                                file.renameTo(File(downloadDir, fileName))
                                listener?.onDownloadComplete(File(downloadDir, fileName))
                            }
                        }
                    }
                }
                else -> listener?.onDownloadFailed("Server returned HTTP $responseCode")
            }
        } catch (e: Exception) {
            // Any failure, including connect or read timeouts, ends here with the temp file left
            // for a later resume.
            listener?.onDownloadFailed(e.message)
            e.printStackTrace()
        } finally {
            try { urlConnection?.disconnect() } catch (e: IOException) { listener?.onDownloadFailed(e.message) }
        }
    }

    fun cancelDownload() {
        isPaused = true
        // Only the OkDownload path has a task to stop; the HttpURLConnection loop stops on its
        // next read.
        if (useOkDownloader) okTask?.cancel()
    }

    fun resumeDownload() {
        isPaused = false
        // okTask and okListener are null until download has gone through the OkDownload path, in
        // which case this call does nothing.
        if (useOkDownloader) okTask?.enqueue(okListener)
    }

    /**
     * Turns OkDownload callbacks into Listener calls and holds the downloader so a cancellation
     * can set its isPaused flag.
     */
    private class OkDownloadListener(
        private val downloader: HttpDownloader,
        private val listener: Listener?,
        private val fileName: String
    ) : DownloadListener4WithSpeed() {

        /**
         * Written in infoReady and read in progress, which may run on different download threads.
         */
        @Volatile
        private var totalSize: Long = 0L

        override fun taskStart(task: DownloadTask) {
            Logger.d("OkDownload start download.")
        }

        override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {
            Logger.d("OkDownload connectTrialStart")
        }

        override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
            Logger.d("OkDownload connectTrialEnd code: $responseCode")
        }

        override fun infoReady(
            task: DownloadTask,
            info: BreakpointInfo,
            fromBreakpoint: Boolean,
            model: Listener4SpeedAssistExtend.Listener4SpeedModel
        ) {
            Logger.d("OkDownload infoReady fromBreakpoint: $fromBreakpoint id: ${model.id} currentOffset: ${model.currentOffset} info: ${model.info}")
            totalSize = info.totalLength
        }

        override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {
            Logger.d("OkDownload connectStart block: $blockIndex")
        }

        override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
            Logger.d("OkDownload connectEnd block: $blockIndex code: $responseCode")
        }

        override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
            Logger.d("OkDownload fetchStart block: $blockIndex length: $contentLength")
        }

        override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {
        }

        override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
            Logger.d("OkDownload progress Offset: ${Util.humanReadableBytes(currentOffset, false)} speed: ${taskSpeed.speed()}")
            // Read once into a local so the zero check and the division use the same value.
            val total = totalSize
            if (total > 0) {
                listener?.onProgressUpdate((currentOffset * 100 / total).toInt())
            }
        }

        override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {
            Logger.d("OkDownload fetchEnd block: $blockIndex length: $contentLength")
        }

        override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo?, blockSpeed: SpeedCalculator) {
            Logger.d("OkDownload blockEnd block: $blockIndex speed: ${blockSpeed.speed()}")
        }

        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
            Logger.i("OkDownload taskEnd cause: $cause speed: ${taskSpeed.speed()}")
            when(cause) {
                EndCause.COMPLETED -> {
                    // rename 并移除 "." 前缀和 .XBoxTmp 后缀
                    val realFile = File(task.file!!.parentFile, fileName)
                    // When renameTo returns false the temp file is copied over the target with
                    // FileUtils.replaceFile.
                    if (!task.file!!.renameTo(realFile)) {
                        Logger.w("rename file failed. use copy instead.")
                        FileUtils.replaceFile(task.file, realFile)
                    }
                    // Falls back to the temp file if the final file is still missing after rename
                    // and copy.
                    listener?.onDownloadComplete(if(realFile.exists()) realFile else task.file!!)
                }
                EndCause.CANCELED -> {
                    // A cancel through cancelDownload or OkDownload itself is reported as a pause,
                    // not a failure, and the flag is set to match.
                    downloader.isPaused = true
                    listener?.onDownloadPaused()
                }
                EndCause.ERROR -> listener?.onDownloadFailed(realCause?.message)
                else -> listener?.onDownloadFailed(cause.name)
            }
        }
    }

    companion object {
        /**
         * Computed once per process and shared by every instance: true only when the OkDownload
         * class loads, which also turns on its console log in debug builds.
         */
        private val useOkDownloader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            try {
                Class.forName("com.liulishuo.okdownload.OkDownload")
                if (Logger.isDebug()) Util.enableConsoleLog()
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }
    }
}
