package app.util

import android.content.Context

/** 文件大小，如 "2 MB" */
fun Context.formatSize(size: Long): String = AndroidUtils.formatFileSize(this, size)

/** 下载速度，如 "2 MB/s" */
fun Context.formatSpeed(bytesPerSecond: Long): String = formatSize(bytesPerSecond) + "/s"
