/*
 * Reports download progress as a FileInfo plus four counters, all packed into a Parcel. The
 * FileInfo fields come first, then downSize, totalSize, timeUsed and speed as longs, and the
 * creator reads them back by position in that order.
 */
package download.event

import android.os.Parcel
import android.os.Parcelable

/**
 * 作用：下载进度事件
 */
data class ProgressDownloadEvent (
    override val fileInfo: FileInfo,
    /**
     * 已经下载文件大小 字节
     */
    val downSize: Long,
    /**
     * 文件总大小 字节
     */
    val totalSize: Long,
    /**
     * 下载耗时 毫秒
     */
    val timeUsed: Long,
    /**
     * 下载速度 字节/每秒
     */
    val speed: Long
) : BaseDownloadEvent(fileInfo) {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        fileInfo.writeToParcel(out, flags)
        out.writeLong(downSize)
        out.writeLong(totalSize)
        out.writeLong(timeUsed)
        out.writeLong(speed)
    }

    class ProgressDownloadEventCreator: Parcelable.Creator<ProgressDownloadEvent> {

        override fun createFromParcel(parcel: Parcel): ProgressDownloadEvent {
            // Kotlin evaluates these arguments left to right, so FileInfo is read before the
            // longs. The counters are matched by position only, so reordering either side would
            // not fail but would silently swap values.
            return ProgressDownloadEvent(
                FileInfo.CREATOR.createFromParcel(parcel),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<ProgressDownloadEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ProgressDownloadEvent> = ProgressDownloadEventCreator()
    }
}
