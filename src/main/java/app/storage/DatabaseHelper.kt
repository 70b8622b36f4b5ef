/*
 * Keeps bookmarks and audio and video playback history in one local SQLite database of three
 * tables, all created together on first open. Callers wrap a record in a TableData subclass and
 * pass it to insert, which picks the table by subclass and refuses a duplicate page_id or url.
 * Reads turn cursor rows back into Bookmark or PlaybackHistoryItem objects. Updates and deletes
 * find rows by _id, with a flag or TableType choosing the table.
 */
package app.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.media.Bookmark
import app.media.PlaybackHistoryItem
import app.util2.Logger
import java.util.Date

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
    private val TAG = "DbHandler"

    /**
     * page_id is the column insert checks for duplicates, and date_created holds epoch
     * milliseconds taken from Date.time.
     */
    private val bookmarkTableSql = "CREATE TABLE IF NOT EXISTS bookmark (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "page_id TEXT," +
            "title TEXT," +
            "category INTEGER," +
            "description TEXT," +
            "date_created INTEGER" + ");"

    /**
     * The audio and video tables share these columns; url is both the duplicate key for insert and
     * the lookup key for getPlaybackByUrl.
     */
    private val playbackAudioTableSql = "CREATE TABLE IF NOT EXISTS playback_audio (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "title TEXT," +
            "subtitle TEXT," +
            "url TEXT," +
            "duration INTEGER," +
            "position INTEGER" + ");"

    private val playbackVideoTableSql = "CREATE TABLE IF NOT EXISTS playback_video (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "title TEXT," +
            "subtitle TEXT," +
            "url TEXT," +
            "duration INTEGER," +
            "position INTEGER" + ");"

    enum class TableType {
        BOOKMARK, PLAYBACK_AUDIO, PLAYBACK_VIDEO
    }

    private fun tableName(tableType: TableType): String {
        return when(tableType) {
            TableType.BOOKMARK -> "bookmark"
            TableType.PLAYBACK_AUDIO -> "playback_audio"
            TableType.PLAYBACK_VIDEO -> "playback_video"
        }
    }

    /**
     * Checks whether any row already holds value in the table's key column: page_id for bookmarks,
     * url for playback. use closes the cursor even though the result is returned from inside the
     * block.
     */
    private fun hasRecord(tableType: TableType, value: String): Boolean {
        val selection = when(tableType) {
            TableType.BOOKMARK -> "page_id = ?"
            TableType.PLAYBACK_AUDIO -> "url = ?"
            TableType.PLAYBACK_VIDEO -> "url = ?"
        }

        val cursor = readableDatabase.query(tableName(tableType), null, selection, arrayOf(value), null, null, null)

        cursor.use {
            return it.count > 0
        }
    }

    /**
     * Runs when the database file is first created; IF NOT EXISTS keeps each statement from
     * failing on a table that is already there.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(bookmarkTableSql)
        db?.execSQL(playbackAudioTableSql)
        db?.execSQL(playbackVideoTableSql)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }


    /**
     * Returns every bookmark, highest _id first. An empty table gives an empty list, because
     * moveToFirst is then false and the loop never runs.
     */
    fun getBookmarks(): List<Bookmark> {

        val cursor = readableDatabase.query(tableName(TableType.BOOKMARK), null, null, null, null, null,"_id desc")
        var hasNext = cursor.moveToFirst()

        val list = mutableListOf<Bookmark>()

        while (hasNext) {
            val id = cursor.getInt(cursor.getColumnIndex("_id"))
            val pageId = cursor.getString(cursor.getColumnIndex("page_id"))
            val title = cursor.getString(cursor.getColumnIndex("title"))
            val category = cursor.getInt(cursor.getColumnIndex("category"))
            val description = cursor.getString(cursor.getColumnIndex("description"))
            val createdTimestamp = cursor.getLong(cursor.getColumnIndex("date_created"))

            val createdDate = Date(createdTimestamp)

            list.add(
                Bookmark(id,pageId,title,category,description,createdDate)
            )

            hasNext = cursor.moveToNext()
        }
        cursor.close()

        return list
    }

    /**
     * Finds a history entry by exact url in the audio table, or in the video table when audio is
     * false. Returns null when no row matches; if several match, only the first is used.
     */
    fun getPlaybackByUrl(url: String, audio: Boolean = true): PlaybackHistoryItem? {
        val tableName = tableName(if (audio) TableType.PLAYBACK_AUDIO else TableType.PLAYBACK_VIDEO)
        val cursor = readableDatabase.query(tableName, null, "url=?", arrayOf(url), null, null, null)

        val history = if(cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndex("_id"))
            val title = cursor.getString(cursor.getColumnIndex("title"))
            val subTitle = cursor.getString(cursor.getColumnIndex("subtitle"))
            val urlValue = cursor.getString(cursor.getColumnIndex("url"))
            // insert and updatePlayback fill this column from the item's progress, and it is
            // passed here as the fifth constructor argument.
            val duration = cursor.getLong(cursor.getColumnIndex("duration"))
            val position = cursor.getLong(cursor.getColumnIndex("position"))

            PlaybackHistoryItem(id, title, subTitle, urlValue, duration, position)
        } else {
            null
        }

        cursor.close()
        return  history
    }

    /**
     * Deletes all listed ids in one raw statement; for ids [3, 7] on bookmarks it runs delete from
     * bookmark where _id in (3, 7). Returns true whenever execSQL does not throw, even if no row
     * matched, and false on any exception.
     */
    fun deleteByIds(tableType: TableType, ids: IntArray): Boolean {
        val idList = ids.joinToString(prefix = "(", postfix = ")")
        val deleteSQL = String.format("delete from %s where %s in %s", tableName(tableType), "_id", idList)

        Logger.debug(TAG, "deleteSQL -> $deleteSQL")
        return try {
            writableDatabase.execSQL(deleteSQL)
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that id.
     */
    fun deleteById(tableType: TableType, id: Int): Int {
        return writableDatabase.delete(tableName(tableType), "_id = ?",  arrayOf(id.toString()))
    }

    /**
     * Returns -2 when a row with the same page_id or url already exists. Otherwise it returns
     * SQLiteDatabase.insert's result: the new row id, or -1 on failure. TableData is sealed, so
     * the when covers every subclass and cv is always set before the insert.
     */
    fun insert(tableData: TableData): Long {
        val cv: ContentValues
        val targetTable: String

        when (tableData) {
            is BookmarkData -> {
                targetTable = tableName(TableType.BOOKMARK)

                // check has record
                if (hasRecord(TableType.BOOKMARK, tableData.bookmark.pageID)) {
                    return -2L
                }

                cv = ContentValues()
                // An id of 0 or less leaves _id out so that AUTOINCREMENT assigns one; a positive
                // id is stored as given.
                if(tableData.bookmark.id > 0)
                    cv.put("_id", tableData.bookmark.id)
                cv.put("page_id", tableData.bookmark.pageID )
                cv.put("title", tableData.bookmark.title)
                cv.put("category", tableData.bookmark.category)
                cv.put("description", tableData.bookmark.description)
                cv.put("date_created", tableData.bookmark.createdDate.time)
            }
            is PlaybackAudioData -> {
                targetTable = tableName(TableType.PLAYBACK_AUDIO)

                // check has record
                if (hasRecord(TableType.PLAYBACK_AUDIO, tableData.playback.url)) {
                    return -2L
                }

                cv = ContentValues()
                if(tableData.playback.id > 0)
                    cv.put("_id", tableData.playback.id)
                cv.put("title", tableData.playback.title)
                cv.put("subtitle", tableData.playback.subTitle)
                cv.put("url", tableData.playback.url)
                cv.put("duration", tableData.playback.progress)
                cv.put("position", tableData.playback.position)

            }
            is PlaybackVideoData -> {
                targetTable = tableName(TableType.PLAYBACK_VIDEO)

                // check has record
                if (hasRecord(TableType.PLAYBACK_VIDEO, tableData.playback.url)) {
                    return -2L
                }

                cv = ContentValues()
                if (tableData.playback.id > 0)
                    cv.put("_id", tableData.playback.id)
                cv.put("title", tableData.playback.title)
                cv.put("subtitle", tableData.playback.subTitle)
                cv.put("url", tableData.playback.url)
                cv.put("duration", tableData.playback.progress)
                cv.put("position", tableData.playback.position)
            }
        }

        return writableDatabase.insert(targetTable, null, cv)
    }

    companion object {
        /**
         * This file name is passed to SQLiteOpenHelper, with the schema version fixed at 1.
         */
        private const val DATABASE_NAME = "utilities.db"
    }

    /**
     * Overwrites every column of the row whose _id equals playback.id. Ids of 0 or less return
     * false without a query, because AUTOINCREMENT ids start at 1. Returns true when at least one
     * row matched.
     */
    fun updatePlayback(playback: PlaybackHistoryItem, audio: Boolean = true): Boolean {
        if(playback.id <= 0)
            return false

        Logger.debug("updatePlayback: playback = $playback")

        val cv = ContentValues()
        cv.put("_id", playback.id)
        cv.put("title", playback.title)
        cv.put("subtitle", playback.subTitle)
        cv.put("url", playback.url)
        cv.put("duration", playback.progress)
        cv.put("position", playback.position)

        val tableName = tableName(if (audio) TableType.PLAYBACK_AUDIO else TableType.PLAYBACK_VIDEO)
        val num = writableDatabase.update(tableName, cv, "_id=?", arrayOf(playback.id.toString()))
        Logger.debug(TAG, "Update Result num => $num" )

        return num > 0
    }

    /**
     * Changes only the position column and leaves title, url and duration as stored. Returns false
     * for an id of 0 or less, or when no row matched.
     */
    fun updatePosition(id: Int, position: Long, audio: Boolean = true): Boolean {
        if (id <= 0) {
            return false
        }

        val cv = ContentValues()
        cv.put("position", position)

        val tableName = tableName(if (audio) TableType.PLAYBACK_AUDIO else TableType.PLAYBACK_VIDEO)
        return writableDatabase.update(tableName, cv, "_id=?", arrayOf(id.toString())) > 0
    }
}
