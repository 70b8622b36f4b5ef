/*
 * Holds one probed path (provider type, address, probe scheme, outcome, timing, bandwidth) and
 * carries it across Android Parcels. Derived properties such as isSuccess, isCfPath and pathIdText
 * feed the display helpers getLabel, describe and toString. The Creator reads fields back in
 * exactly the order writeToParcel writes them, so the two must change together. Only url and
 * checkResult can be reassigned, and both take part in equals and hashCode.
 */
package app.bridge

import android.os.Parcel
import android.os.Parcelable

import java.util.Date
import java.util.Locale

import app.util.web.ResultLabels
import app.util2.DateUtils

data class PathRecord(
    val pathSourceName: String,
    val pathType: ProviderType = ProviderType.CF,
    val pathId: Int = 0,
    var url: String = "",
    val checkMethod: Scheme = Scheme.HTTPS,
    var checkResult: ProbeResult = ProbeResult.UNCERTAIN,
    val checkMessage: String = "",
    val time: Long = 0L,
    val bandwidth: Int = 0
): Parcelable
{
    companion object
    {
        // Android finds the parceling factory through a static CREATOR field, and @JvmField
        // exposes it as one rather than behind the companion.
        @JvmField
        val CREATOR = Creator()

        private val comparator = Comparator<PathRecord> { lhs, rhs ->
            val lhsSuccess = if (lhs.isSuccess) 1 else 0
            val rhsSuccess = if (rhs.isSuccess) 1 else 0

            // 第一優先: 檢測成功的路徑排在前面
            if (lhsSuccess != rhsSuccess) {
                rhsSuccess.compareTo(lhsSuccess)
            } else {
                // 第二優先: 供應商種類
                lhs.pathType.compareTo(rhs.pathType)
            }
        }
    }

    // Case-insensitive, so a url beginning with HTTP or https both count. getSecureSuffix uses it
    // to decide whether the url itself states the scheme.
    private val hasHttpUrl: Boolean
        get() = url.startsWith("http", ignoreCase = true)

    override fun describeContents(): Int
    {
        return 0
    }

    // Enums are written by name and restored with valueOf, so renaming a constant makes
    // createFromParcel throw on a name it no longer knows.
    override fun writeToParcel(out: Parcel, flags: Int)
    {
        out.writeString(pathSourceName)
        out.writeString(pathType.name)
        out.writeInt(pathId)
        out.writeString(url)
        out.writeString(checkMethod.name)
        out.writeString(checkResult.name)
        out.writeString(checkMessage)
        out.writeLong(time)
        out.writeInt(bandwidth)
    }

    class Creator : Parcelable.Creator<PathRecord>
    {
        override fun createFromParcel(parcel: Parcel): PathRecord
        {
            // Every String field is written non-null, so these !! assertions hold as long as reads
            // stay in write order.
            val pathSourceName = parcel.readString()!!
            val pathType = ProviderType.valueOf(parcel.readString()!!)
            val pathId = parcel.readInt()
            val url = parcel.readString()!!
            val checkMethod = Scheme.valueOf(parcel.readString()!!)
            val checkResult = ProbeResult.valueOf(parcel.readString()!!)
            val checkMessage = parcel.readString()!!
            val time = parcel.readLong()
            val bandwidth = parcel.readInt()

            return PathRecord(pathSourceName, pathType, pathId, url, checkMethod, checkResult, checkMessage, time, bandwidth)
        }

        override fun newArray(size: Int): Array<PathRecord?>
        {
            return arrayOfNulls(size)
        }
    }

    fun getLabel(): String {
        // The result is the lower-cased provider name plus an optional S, so a CF path always
        // yields cf with no suffix.
        return pathType.name.lowercase() + getSecureSuffix()
    }

    // Only CF paths change. A value without a leading lowercase http gets the https scheme
    // prefixed, and anything already starting with http, including plain http, is left as it is.
    fun upgradeToHttps(): Unit {
        if (isCfPath && !url.startsWith("http")) {
            url = "https://$url"
        }
    }
    val isCfPath: Boolean
        get() = pathType == ProviderType.CF

    val isFailed: Boolean
        get() = !isSuccess

    val isSuccess: Boolean
        get() = checkResult === ProbeResult.SUCCESS

    // Built from the format FormatStrings supplies, applied in the device default locale.
    val pathIdText: String
        get() = String.format(Locale.getDefault(), FormatStrings.pathIdFormat(), pathId)

    fun describe(): String {
        return "[${ResultLabels.label(isSuccess)}]: $pathIdText, $url"
    }

    // Compares all nine constructor fields. Because url and checkResult can be reassigned, a
    // record must not be mutated while it sits in a hash-based set or map.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PathRecord) return false

        if (pathSourceName != other.pathSourceName) return false
        if (pathType != other.pathType) return false
        if (pathId != other.pathId) return false
        if (url != other.url) return false
        if (checkMethod != other.checkMethod) return false
        if (checkResult != other.checkResult) return false
        if (checkMessage != other.checkMessage) return false
        if (time != other.time) return false
        if (bandwidth != other.bandwidth) return false

        return true
    }

    override fun hashCode(): Int {
        var result = pathSourceName.hashCode()
        result = 31 * result + pathType.hashCode()
        result = 31 * result + pathId
        result = 31 * result + url.hashCode()
        result = 31 * result + checkMethod.hashCode()
        result = 31 * result + checkResult.hashCode()
        result = 31 * result + checkMessage.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + bandwidth
        return result
    }

    override fun toString(): String
    {
        return buildString {
            append("pathType: ${pathType.name}, ")
            append("pathId: $pathIdText, ")
            append("pathUrl：$url, ")
            append("checkMethod：${checkMethod.name}, ")
            append("檢測結果：[${checkResult.name}, $checkMessage], ")
            // time is treated as epoch milliseconds, so the default 0 prints the start of the
            // epoch.
            append("时间：${DateUtils.formatDate(Date(time), DateUtils.dateTimeSdf)},")
            append("带宽：$bandwidth\n")
        }
    }
    // For non-CF paths the scheme in the url wins, and checkMethod is used only when the url has
    // no http prefix. A url starting with HTTPS gives S, a host-only url with checkMethod HTTPS
    // gives S, and a url starting with http: gives no suffix even when checkMethod is HTTPS.
    private fun getSecureSuffix(): String {
        if (isCfPath) {
            return ""
        }

        val httpsProtocol = if (hasHttpUrl) {
            url.startsWith("https", ignoreCase = true)
        } else {
            checkMethod == Scheme.HTTPS
        }

        return if (httpsProtocol) "S" else ""
    }

}
