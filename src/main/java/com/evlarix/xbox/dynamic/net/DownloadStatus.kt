package com.evlarix.xbox.dynamic.net

/**
 * 文件下载状态.
 */
enum class DownloadStatus {
    /** 正在下载 */
    RUNNING,
    /** 下载成功 */
    SUCCESSFUL,
    /** 下载失败 */
    FAILED,
    /** 下载暂停 */
    PAUSED,
    /** 下载等待 */
    PENDING
}
