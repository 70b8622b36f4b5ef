/*
 * Describes a source that supplies path records, holding its category, fetch url, probe scheme,
 * refresh expiry and current list of records, and parcels the whole tree. writeToParcel nests
 * UpdateRecord's own writer, then writes a count followed by each PathRecord. createFromParcel
 * reads these back through their CREATORs in the same order. needsUpdate defers to the
 * UpdateRecord, which by default is built with a 600000 ms (ten minute) validity.
 */
package app.bridge

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class PathSource(
    val name: String,
    val pathSourceCategory: ShareSource,
    val url: String,
    val checkMethod: Scheme = Scheme.HTTP,
    val updateRecord: UpdateRecord = UpdateRecord(validityMillis = PathSource.longTimeoutMs),
    var currentHashCode: Int = 0,
    val pathList: MutableList<PathRecord> = ArrayList(),
    var lastUpdateTime: Long = 0L
) : Parcelable
{
    companion object
    {
        val shortTimeoutMs: Long = 180_000
        val longTimeoutMs: Long = 600_000

        @JvmField
        val CREATOR = Creator()
    }

    override fun describeContents(): Int
    {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int)
    {
        out.writeString(name)
        out.writeString(pathSourceCategory.name)
        out.writeString(url)
        out.writeString(checkMethod.name)
        updateRecord.writeToParcel(out, flags)
        out.writeInt(currentHashCode)
        // The count comes first so the reader can allocate the list and knows how many records
        // follow. An empty list writes just 0.
        out.writeInt(pathList.size)
        for (pathRecord in pathList) {
            pathRecord.writeToParcel(out, flags)
        }
        out.writeLong(lastUpdateTime)
    }

    class Creator : Parcelable.Creator<PathSource>
    {
        override fun createFromParcel(parcel: Parcel): PathSource
        {
            val name = parcel.readString()!!
            val pathSourceCategory = ShareSource.valueOf(parcel.readString()!!)
            val url = parcel.readString()!!
            val checkMethod = Scheme.valueOf(parcel.readString()!!)
            val updateRecord = UpdateRecord.CREATOR.createFromParcel(parcel)
            val currentHashCode = parcel.readInt()
            val pathListSize = parcel.readInt()
            val pathRecords = ArrayList<PathRecord>(pathListSize)
            for (i in 0 until pathListSize) {
                pathRecords.add(PathRecord.CREATOR.createFromParcel(parcel))
            }
            val lastUpdateTime = parcel.readLong()
            return PathSource(name, pathSourceCategory, url, checkMethod, updateRecord, currentHashCode, pathRecords, lastUpdateTime)
        }

        override fun newArray(size: Int): Array<PathSource?>
        {
            return arrayOfNulls(size)
        }
    }

    // Edits the existing list in place rather than swapping the reference, since pathList is a
    // val. Passing pathList itself leaves it empty, because it is cleared before the copy.
    fun replacePathList(newPathList: List<PathRecord>) {
        pathList.clear()
        pathList.addAll(newPathList)
    }

    // The prefix check is case-sensitive: only a url starting with lowercase http is fetched
    // DIRECT, and anything else is INDIRECT.
    val fetchMethod: RouteType
        get() = if (url.startsWith("http")) RouteType.DIRECT else RouteType.INDIRECT

    fun needsUpdate(): Boolean {
        return updateRecord.isExpired()
    }

    override fun toString(): String
    {
        return "name = $name" +
                ", pathSourceCategory = ${pathSourceCategory.name}" +
                ", url = $url" +
                ", fetchMethod = ${fetchMethod.name}" +
                ", checkMethod = ${checkMethod.name}" +
                ", updateRecord[${updateRecord.updateList.size}] = $updateRecord" +
                ", currentHashCode = $currentHashCode" +
                ", pathList = $pathList" +
                ", "
    }
}
