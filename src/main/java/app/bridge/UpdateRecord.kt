/*
 * Tracks update attempts and decides whether another update is due. addResult resets the working
 * list at forced updates, and isExpired checks the last entry's age against one of two windows.
 * The Parcelable methods carry the working list and both windows, but not allResults.
 */
package app.bridge

import android.os.Parcel
import android.os.Parcelable
import app.util2.DateUtils
import app.util2.Logger
import app.util2.UrlValidator
import java.util.Date

class UpdateRecord(
    val updateList: MutableList<UpdateResult> = mutableListOf(), // 距上次强制更新（如果本次强制更新则包括本次）之后的每次更新，用于判断是否需要再次更新
    private val validityMillis: Long,
    private val singleValidityMillis: Long = PathSource.shortTimeoutMs
) : Parcelable {

    private val allResults = mutableListOf<UpdateResult>()  // 所有的更新记录，仅用于日志记录

    /**
     * Shows each result as its forced label plus its formatted time, comma-joined, for both
     * logging and toString.
     */
    private fun formatResults(list: List<UpdateResult>): String {
        return list.joinToString(transform = {
            "[${UrlValidator.forcedLabel(it.forced)}, ${DateUtils.formatDate(it.updateTime, DateUtils.dateTimeSdf)}]"
        })
    }

    fun logAllResults() {
        Logger.log("更新记录：${formatResults(allResults)}")
    }

    // 最后一次更新仍在有效期内（或仅有一次强制更新）时不需要再次更新
    fun isExpired(): Boolean {
        Logger.log(formatResults(updateList))
        // An empty list counts as expired. A lone forced entry never expires, and a lone normal
        // entry uses singleValidityMillis. Longer lists judge only the last entry against
        // validityMillis. For example, with validityMillis 60000 and the last update 90000 ms ago,
        // 90000 < 60000 is false, so the method returns true.
        return updateList.isEmpty()
               || !updateList.last().let {
            if (updateList.size == 1) {
                it.forced || Date().time - it.updateTime.time < singleValidityMillis
            } else {
                Date().time - it.updateTime.time < validityMillis
            }
        }
    }

    fun addResult(updateResult: UpdateResult) {
        // A forced result starts a new list, and so does any result that follows a forced one. For
        // example, [forced] plus a normal result leaves just [normal].
        if (updateResult.forced
            || updateList.isNotEmpty() && updateList.last().forced) {
            updateList.clear()
        }
        updateList.add(updateResult)
        // allResults is never cleared, and equals, hashCode and parcelling ignore it.
        allResults.add(updateResult)
    }

    // 比较内容相等即认为相等
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateRecord) return false

        if (updateList != other.updateList) return false
        if (validityMillis != other.validityMillis) return false
        if (singleValidityMillis != other.singleValidityMillis) return false

        return true
    }

    override fun hashCode(): Int {
        var result = updateList.hashCode()
        result = 31 * result + validityMillis.hashCode()
        result = 31 * result + singleValidityMillis.hashCode()
        return result
    }

    override fun toString(): String {
        return "更新记录：${formatResults(updateList)}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The parcel holds the count, each result, then the two windows, and createFromParcel
        // reads them in that order.
        dest.writeInt(updateList.size)
        updateList.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeLong(validityMillis)
        dest.writeLong(singleValidityMillis)
    }

    companion object CREATOR : Parcelable.Creator<UpdateRecord> {
        override fun createFromParcel(parcel: Parcel): UpdateRecord {
            val updateResultsSize = parcel.readInt()
            val updateResults = mutableListOf<UpdateResult>()
            repeat(updateResultsSize) {
                updateResults.add(UpdateResult.createFromParcel(parcel))
            }
            // Arguments are evaluated left to right, so the first readLong is validityMillis.
            return with(parcel) {
                UpdateRecord(updateResults, readLong(), readLong())
            }
        }

        override fun newArray(size: Int): Array<UpdateRecord?> {
            return arrayOfNulls(size)
        }
    }
}
