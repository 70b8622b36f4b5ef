package download.event

import android.os.Parcelable

/**
 * 作用：下载事件基类
 */
sealed class BaseDownloadEvent constructor(open val fileInfo: FileInfo): Parcelable
