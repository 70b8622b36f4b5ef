/*
 * Stores and reads channel selection rows in a SQLite table through one writable connection opened
 * when the object is built. insert checks and writes a model, queryByType reads back the rows of
 * one type in reverse cursor order, and update rewrites the rows matching a model's type and
 * channel. Column names come from the helper's constants while the model builds its own
 * ContentValues, so the two must stay in step.
 */
package app.channelselect

import android.database.sqlite.SQLiteDatabase

import org.dravenex.szmj.MyApp

class ChannelSelectionDb {

    /**
     * Opened once at construction and kept for the instance's lifetime, so building this class
     * opens the database file.
     */
    private val db: SQLiteDatabase = ChannelSelectionDbHelper(MyApp.appContext).writableDatabase

    /**
     * Returns null when channel or resolution is empty or SQLite reports -1; an empty ratio is
     * accepted. Nothing checks for an existing row, so inserting the same type and channel twice
     * stores two rows.
     */
    fun insert(type: Int, channel: String, resolution: String, ratio: String): ChannelSelectionModel? {
        if (channel.isEmpty() || resolution.isEmpty()) {
            return null // channel和resolution不能为空
        }

        val model = ChannelSelectionModel(type, channel, resolution, ratio)

        val id = db.insert(ChannelSelectionDbHelper.TABLE_NAME, null, model.toContentValues())

        return if (id == -1L) {
            null // 插入失败
        } else {
            model
        }
    }

    fun queryByType(type: Int): List<ChannelSelectionModel> {
        // type is an Int, so the interpolated value is always a plain number.
        val query = "SELECT * FROM ${ChannelSelectionDbHelper.TABLE_NAME} WHERE ${ChannelSelectionDbHelper.COLUMN_TYPE}=$type"
        val cursor = db.rawQuery(query, null)

        val models: MutableList<ChannelSelectionModel> = ArrayList()

        cursor.use {
            // Walking from last to first reverses the cursor order; an empty result leaves the
            // list empty.
            if (it.moveToLast()) {
                do {
                    val typeColumnIndex = it.getColumnIndex(ChannelSelectionDbHelper.COLUMN_TYPE)
                    val type = it.getInt(typeColumnIndex)

                    val channelColumnIndex = it.getColumnIndex(ChannelSelectionDbHelper.COLUMN_CHANNEL)
                    val channel = it.getString(channelColumnIndex)

                    val resolutionColumnIndex = it.getColumnIndex(ChannelSelectionDbHelper.COLUMN_RESOLUTION)
                    val resolution = it.getString(resolutionColumnIndex)

                    val ratioColumnIndex = it.getColumnIndex(ChannelSelectionDbHelper.COLUMN_RATIO)
                    val ratio = it.getString(ratioColumnIndex)

                    val model = ChannelSelectionModel(type, channel, resolution, ratio)
                    models.add(model)
                } while (it.moveToPrevious())
            }
        }

        return models
    }

    /**
     * Every row with this type and channel gets all four of the model's values; false means no row
     * matched.
     */
    fun update(model: ChannelSelectionModel): Boolean {
        val whereClause = "${ChannelSelectionDbHelper.COLUMN_TYPE}=? AND ${ChannelSelectionDbHelper.COLUMN_CHANNEL}=?"
        val whereArgs = arrayOf(model.type.toString(), model.channel)

        val rowsUpdated = db.update(ChannelSelectionDbHelper.TABLE_NAME, model.toContentValues(), whereClause, whereArgs)

        return rowsUpdated > 0
    }

    companion object
}
