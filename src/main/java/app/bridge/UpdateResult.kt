/*
 * Holds one update's forced flag and timestamp, and parcels them as an int flag followed by the
 * serialized Date.
 */
package app.bridge

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class UpdateResult(val forced: Boolean, val updateTime: Date = Date()) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (forced) 1 else 0)
        dest.writeSerializable(updateTime)
    }

    companion object CREATOR : Parcelable.Creator<UpdateResult> {
        override fun createFromParcel(parcel: Parcel): UpdateResult {
            // Reads the fields in write order, and any nonzero int means forced.
            return UpdateResult(parcel.readInt() != 0, parcel.readSerializable() as Date)
        }

        override fun newArray(size: Int): Array<UpdateResult?> {
            return arrayOfNulls(size)
        }
    }
}
