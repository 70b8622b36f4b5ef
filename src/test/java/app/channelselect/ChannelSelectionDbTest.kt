/*
 * Tests ChannelSelectionDb: choices are stored per type and channel, a query returns one type
 * newest first, and update changes only a row stored under the same type and channel.
 */
package app.channelselect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelSelectionDbTest {
    @Test
    fun choicesAreStoredPerTypeAndUpdatedPerChannel() {
        val db = ChannelSelectionDb()
        assertEquals(ChannelSelectionModel(1, "新唐人", "高清", "16:9"), db.insert(1, "新唐人", "高清", "16:9"))
        db.insert(1, "大纪元", "标清", "")
        db.insert(2, "新唐人", "流畅", "4:3")
        // An empty channel or resolution is refused with null, while an empty last field, as in
        // the 大纪元 row, is accepted.
        assertNull(db.insert(1, "", "高清", ""))
        assertNull(db.insert(1, "x", "", ""))

        // Newest first, only the asked type.
        assertEquals(listOf("大纪元", "新唐人"), db.queryByType(1).map { it.channel })

        assertTrue(db.update(ChannelSelectionModel(1, "新唐人", "标清", "4:3")))
        assertEquals("标清", db.queryByType(1).first { it.channel == "新唐人" }.resolution)
        // Type 2's row for 新唐人 is not touched by the type 1 update.
        assertEquals("流畅", db.queryByType(2).single().resolution)
        // No stored row for that channel: nothing was updated.
        assertFalse(db.update(ChannelSelectionModel(1, "无此频道", "高清", "")))
    }
}
