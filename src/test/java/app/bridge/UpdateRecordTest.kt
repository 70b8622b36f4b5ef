/*
 * Tests when a path source's update record expires: a new source always needs an update, a forced
 * result on its own never expires, and with several results only the last one added is measured
 * against the validity.
 */
package app.bridge

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UpdateRecordTest {
    private fun ago(ms: Long) = Date(Date().time - ms)

    @Test
    fun aSourceNeedsUpdateOnlyWhenItsRecordExpired() {
        val source = PathSource("nodes", ShareSource.LOCAL, "/nodes.txt")
        // A source with an empty record needs an update.
        assertTrue(source.needsUpdate())

        source.updateRecord.addResult(UpdateResult(false, ago(60_000)))
        // A result 60 s old still counts, so the validity used for this LOCAL source is longer
        // than a minute.
        assertFalse(source.needsUpdate())
        source.updateRecord.updateList[0] = UpdateResult(false, ago(PathSource.shortTimeoutMs + 1000))
        assertTrue(source.needsUpdate())
        assertFalse(source.toString().contains("kotlin.Unit"))
    }

    @Test
    fun loneForcedEntryNeverExpiresAndSeveralEntriesUseTheNewest() {
        val record = UpdateRecord(validityMillis = 600_000)
        // The forced result is an hour old with a ten-minute validity, yet the record is not
        // expired.
        record.addResult(UpdateResult(true, ago(3_600_000)))
        assertFalse(record.isExpired())

        // The entry after a forced one starts a new list.
        record.addResult(UpdateResult(false, ago(700_000)))
        assertTrue(record.isExpired())
        record.addResult(UpdateResult(false, ago(300_000)))
        assertFalse(record.isExpired())
        // An older result added last expires the record again, so "newest" means the last added,
        // not the latest date.
        record.addResult(UpdateResult(false, ago(650_000)))
        assertTrue(record.isExpired())
    }
}
