/*
 * Carries a FileInfo as a resume event that can be put in a Parcel. It has no fields of its own,
 * so its parcel content is just FileInfo's, written by FileInfo.writeToParcel and read by
 * FileInfo.CREATOR.
 */
package download.event

import android.os.Parcel
import android.os.Parcelable

/**
 * 作用：断点续传事件
 */
data class ResumeDownloadEvent (
    override val fileInfo: FileInfo
) : BaseDownloadEvent(fileInfo) {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        fileInfo.writeToParcel(out, flags)
    }

    class ResumeDownloadEventCreator: Parcelable.Creator<ResumeDownloadEvent> {

        override fun createFromParcel(parcel: Parcel): ResumeDownloadEvent {
            return ResumeDownloadEvent(FileInfo.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<ResumeDownloadEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Kept as a static CREATOR field so that Android can recreate the event from a Parcel.
         */
        @JvmField val CREATOR: Parcelable.Creator<ResumeDownloadEvent> = ResumeDownloadEventCreator()
    }
}
