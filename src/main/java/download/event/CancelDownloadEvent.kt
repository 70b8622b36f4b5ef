/*
 * Carries a FileInfo as a cancel event that can be passed inside a Parcel. writeToParcel hands
 * everything to FileInfo, and the creator reads it back through FileInfo.CREATOR, so this event's
 * parcel layout is exactly FileInfo's.
 */
package download.event

import android.os.Parcel
import android.os.Parcelable

/**
 * 作用：下载取消事件
 */
data class CancelDownloadEvent (
    override val fileInfo: FileInfo
) : BaseDownloadEvent(fileInfo) {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        fileInfo.writeToParcel(out, flags)
    }

    class CancelDownloadEventCreator: Parcelable.Creator<CancelDownloadEvent> {

        override fun createFromParcel(parcel: Parcel): CancelDownloadEvent {
            return CancelDownloadEvent(FileInfo.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<CancelDownloadEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<CancelDownloadEvent> = CancelDownloadEventCreator()
    }
}
