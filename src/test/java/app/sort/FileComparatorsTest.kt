/*
 * Checks every sort order from FileComparators on three files that differ in name, size and date
 * plus one folder, which each order puts first.
 */
package app.sort

import app.util.PreferMedia.FileSort.Order
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FileComparatorsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun directoriesComeFirstThenEachOrder() {
        val b = file("b.txt", 30, 2_000_000L)
        val a = file("A.txt", 10, 3_000_000L)
        val c = file("c.txt", 20, 1_000_000L)
        val dir = folder.newFolder("z")
        val all = listOf(b, a, dir, c)

        fun sorted(order: Order) = all.sortedWith(FileComparators.forSortType(order)).map { it.name }
        assertEquals(listOf("z", "A.txt", "b.txt", "c.txt"), sorted(Order.NAME_ASC))
        assertEquals(listOf("z", "c.txt", "b.txt", "A.txt"), sorted(Order.NAME_DESC))
        // By size: A.txt has 10 bytes, c.txt 20, b.txt 30.
        assertEquals(listOf("z", "A.txt", "c.txt", "b.txt"), sorted(Order.SIZE_ASC))
        assertEquals(listOf("z", "b.txt", "c.txt", "A.txt"), sorted(Order.SIZE_DESC))
        // By date: c.txt at 1,000,000 ms, then b.txt at 2,000,000, then A.txt at 3,000,000.
        assertEquals(listOf("z", "c.txt", "b.txt", "A.txt"), sorted(Order.DATE_ASC))
        assertEquals(listOf("z", "A.txt", "b.txt", "c.txt"), sorted(Order.DATE_DESC))
    }

    /**
     * Writes size zero bytes, then sets the modified time in ms since the epoch.
     */
    private fun file(name: String, size: Int, modified: Long): File =
        folder.newFile(name).apply { writeBytes(ByteArray(size)); setLastModified(modified) }
}
