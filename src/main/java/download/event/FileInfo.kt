/*
 * Describes one download target and flattens it into a Parcel so each download event can embed it.
 * writeToParcel and FileInfoCreator must keep the same field order: URL, path, Uri, then the
 * install flag.
 */
package download.event

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.util.file.FileFacade

/**
 * 作用：下载文件信息
 */
data class FileInfo @JvmOverloads constructor(
    /**
     * 下载地址
     */
    val downUrl: String = "",
    /**
     * 下载文件保存路径，如果downUrl输入有效，这个可以不填
     */
    val filePath: String = "",

    /**
     * 作用域存储下载源
     */
    var uri: Uri? = null,
    /**
     * 是否执行自动安装apk操作，仅下载apk文件有效
     */
    var autoInstallApk: Boolean = false
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(downUrl)
        out.writeString(filePath)
        out.writeParcelable(uri, flags)
        // The flag travels as an int, and the reader treats any non-zero value as true.
        out.writeInt(if (autoInstallApk) 1 else 0)
    }

    fun hasSource(): Boolean {
        // A non-empty URL alone is enough; otherwise the local source depends on the storage mode.
        // For example, an empty URL with path "/sdcard/a.apk" and a null uri gives true only when
        // FileFacade.isScopedStorage() is false.
        return downUrl.isNotEmpty() || (if (FileFacade.isScopedStorage()) uri != null else filePath.isNotEmpty())
    }

    class FileInfoCreator: Parcelable.Creator<FileInfo> {

        override fun createFromParcel(parcel: Parcel): FileInfo {
            return FileInfo(
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readParcelable(FileInfo::class.java.classLoader),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<FileInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<FileInfo> = FileInfoCreator()
    }
}
