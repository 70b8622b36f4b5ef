/*
 * Robolectric tests of the app's DatabaseHelper through MyApp.dbHandler: bookmarks and audio and
 * video playback history are inserted, read, updated and deleted, and inserting a duplicate
 * returns -2. The audio and video history tables are separate; getPlaybackByUrl reads the audio
 * one unless audio is false.
 */
package app.storage

import app.media.Bookmark
import app.media.PlaybackHistoryItem
import org.dravenex.szmj.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    private val db = MyApp.dbHandler

    @Test
    fun bookmarksAreListedNewestFirstAndDeleted() {
        val first = db.insert(BookmarkData(Bookmark(pageID = "abcd1234", title = "一", category = 2)))
        val second = db.insert(BookmarkData(Bookmark(pageID = "efgh5678", title = "二")))
        val third = db.insert(BookmarkData(Bookmark(pageID = "ijkl9012", title = "三")))
        // insert returns the new row id, which rises with each insert.
        assertTrue(first > 0 && second > first)
        // The same page is not saved twice.
        assertEquals(-2L, db.insert(BookmarkData(Bookmark(pageID = "abcd1234", title = "again"))))

        assertEquals(listOf("ijkl9012", "efgh5678", "abcd1234"), db.getBookmarks().map { it.pageID })
        // The oldest bookmark is listed last and keeps its category 2.
        assertEquals(2, db.getBookmarks().last().category)

        assertEquals(1, db.deleteById(DatabaseHelper.TableType.BOOKMARK, first.toInt()))
        // Deleting the same id again finds no row and returns 0.
        assertEquals(0, db.deleteById(DatabaseHelper.TableType.BOOKMARK, first.toInt()))
        assertTrue(db.deleteByIds(DatabaseHelper.TableType.BOOKMARK, intArrayOf(second.toInt(), third.toInt())))
        assertTrue(db.getBookmarks().isEmpty())
    }

    @Test
    fun playbackHistoryKeepsDurationAndPositionPerTable() {
        val id = db.insert(PlaybackAudioData(PlaybackHistoryItem(title = "t", url = "http://h/a.mp3", progress = 300_000L, position = 5_000L)))
        // The same URL in the audio table is a duplicate, whatever the other fields hold.
        assertEquals(-2L, db.insert(PlaybackAudioData(PlaybackHistoryItem(title = "t", url = "http://h/a.mp3"))))
        // The video table is separate: the same url is new there.
        assertTrue(db.insert(PlaybackVideoData(PlaybackHistoryItem(title = "v", url = "http://h/a.mp3"))) > 0)

        val saved = db.getPlaybackByUrl("http://h/a.mp3")!!
        assertEquals(id.toInt(), saved.id)
        assertEquals(300_000L, saved.progress)
        assertEquals(5_000L, saved.position)
        assertNull(db.getPlaybackByUrl("http://h/none.mp3"))

        // updatePosition changes only the position; progress, which holds the duration, stays.
        assertTrue(db.updatePosition(saved.id, 42_000L))
        assertEquals(42_000L, db.getPlaybackByUrl("http://h/a.mp3")!!.position)
        assertEquals(300_000L, db.getPlaybackByUrl("http://h/a.mp3")!!.progress)
        // The video row for the same URL keeps position 0.
        assertEquals(0L, db.getPlaybackByUrl("http://h/a.mp3", audio = false)!!.position)

        assertTrue(db.updatePlayback(saved.copy(progress = 310_000L, position = 1L)))
        assertEquals(310_000L, db.getPlaybackByUrl("http://h/a.mp3")!!.progress)
        // An id with no row gives false, and nothing is inserted.
        assertFalse(db.updatePlayback(saved.copy(id = -1)))
        assertFalse(db.updatePosition(9999, 1L))
    }
}
