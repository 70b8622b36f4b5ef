/*
 * Carries a FileInfo as a pause event that can be passed inside a Parcel. The event adds no fields
 * of its own, so writing and reading go straight through FileInfo's writeToParcel and
 * FileInfo.CREATOR.
 */
package download.event

import android.os.Parcel
import android.os.Parcelable

/**
 * 作用：下载暂停事件
 */
data class PauseDownloadEvent (
    override val fileInfo: FileInfo
) : BaseDownloadEvent(fileInfo) {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        fileInfo.writeToParcel(out, flags)
    }

    class PauseDownloadEventCreator: Parcelable.Creator<PauseDownloadEvent> {

        override fun createFromParcel(parcel: Parcel): PauseDownloadEvent {
            return PauseDownloadEvent(FileInfo.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<PauseDownloadEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * The static CREATOR field is what Android looks up when it rebuilds this event from a
         * Parcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<PauseDownloadEvent> = PauseDownloadEventCreator()
    }
}
