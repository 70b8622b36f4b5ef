/*
 * Success event that carries a FileInfo and the final total size in bytes. The FileInfo fields are
 * written to the Parcel first and totalSize after them, and the creator reads them in that same
 * order.
 */
package download.event

import android.os.Parcel
import android.os.Parcelable

/**
 * 作用：下载成功事件
 */
data class SuccessDownloadEvent (
    override val fileInfo: FileInfo,
    /**
     * 文件总大小 字节
     */
    val totalSize: Long
) : BaseDownloadEvent(fileInfo) {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        fileInfo.writeToParcel(out, flags)
        out.writeLong(totalSize)
    }

    class SuccessDownloadEventCreator: Parcelable.Creator<SuccessDownloadEvent> {

        override fun createFromParcel(parcel: Parcel): SuccessDownloadEvent {
            // Kotlin evaluates these arguments left to right, so the FileInfo fields are consumed
            // from the parcel before the long is read.
            return SuccessDownloadEvent(FileInfo.CREATOR.createFromParcel(parcel), parcel.readLong())
        }

        override fun newArray(size: Int): Array<SuccessDownloadEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<SuccessDownloadEvent> = SuccessDownloadEventCreator()
    }
}
