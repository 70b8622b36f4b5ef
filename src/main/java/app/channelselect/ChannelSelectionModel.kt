/*
 * Holds one channel selection row and turns it into ContentValues for inserts and updates. Its
 * keys are literals that must match the helper's column names.
 */
package app.channelselect

import android.content.ContentValues

data class ChannelSelectionModel(
    val type: Int = 0,
    val channel: String = "",
    var resolution: String = "",
    var ratio: String = ""
) {
    fun toContentValues(): ContentValues {
        val values = ContentValues()

        values.put("type", type)
        values.put("channel", channel)
        values.put("resolution", resolution)
        values.put("ratio", ratio)

        return values
    }

    companion object
}
