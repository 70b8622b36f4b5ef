/*
 * Creates and names the SQLite file that holds the channel selection table and defines its column
 * names. onCreate builds a table of four columns with no key or constraints, and onUpgrade clears
 * its rows only on a move from version 1 to 2.
 */
package app.channelselect

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class ChannelSelectionDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            // For example this yields "(type INTEGER, channel VARCHAR, resolution VARCHAR, ratio
            // VARCHAR )", appended directly after the table name.
            val column = String.format("(%s INTEGER, %s VARCHAR, %s VARCHAR, %s VARCHAR )", COLUMN_TYPE, COLUMN_CHANNEL, COLUMN_RESOLUTION, COLUMN_RATIO)
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_NAME$column")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion == 1 && newVersion == 2 && db != null) {
            // Removes all rows but keeps the table and its schema.
            db.delete(TABLE_NAME, null, null)
        }
    }

    companion object {
        private const val DB_NAME = "szmj.db"
        private const val DB_VERSION = 1
        const val TABLE_NAME = "ChannelSelection"
        /**
         * These names must match the literal keys in ChannelSelectionModel.toContentValues.
         */
        const val COLUMN_TYPE = "type"
        const val COLUMN_CHANNEL = "channel"
        const val COLUMN_RESOLUTION = "resolution"
        const val COLUMN_RATIO = "ratio"
    }
}
