/*
 * Failure event that pairs a FileInfo with an error message. It is written to a Parcel as the
 * FileInfo fields followed by the message string, and the creator reads them back in that same
 * order.
 */
package download.event

import android.os.Parcel
import android.os.Parcelable

/**
 * 作用：下载失败事件
 */
data class FailureDownloadEvent @JvmOverloads constructor(
    override val fileInfo: FileInfo,
    val errorInfo: String = "未知错误"
) : BaseDownloadEvent(fileInfo) {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        fileInfo.writeToParcel(out, flags)
        out.writeString(errorInfo)
    }

    class FailureDownloadEventCreator: Parcelable.Creator<FailureDownloadEvent> {

        override fun createFromParcel(parcel: Parcel): FailureDownloadEvent {
            // If the string read back is null, the message becomes empty rather than the
            // constructor's default message.
            return FailureDownloadEvent(FileInfo.CREATOR.createFromParcel(parcel), parcel.readString() ?: "")
        }

        override fun newArray(size: Int): Array<FailureDownloadEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<FailureDownloadEvent> = FailureDownloadEventCreator()
    }
}
