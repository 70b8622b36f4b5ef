/*
 * Carries a FileInfo as a start event inside a Parcel. Writing and reading are handed to FileInfo,
 * whose writer and CREATOR set the whole layout, so any change to FileInfo's fields also changes
 * this event's parcel form.
 */
package download.event

import android.os.Parcel
import android.os.Parcelable

/**
 * 作用：开始下载事件
 */
data class StartDownloadEvent (
    override val fileInfo: FileInfo
) : BaseDownloadEvent(fileInfo) {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        fileInfo.writeToParcel(out, flags)
    }

    class StartDownloadEventCreator: Parcelable.Creator<StartDownloadEvent> {

        override fun createFromParcel(parcel: Parcel): StartDownloadEvent {
            return StartDownloadEvent(FileInfo.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<StartDownloadEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<StartDownloadEvent> = StartDownloadEventCreator()
    }
}
