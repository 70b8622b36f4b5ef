/*
 * Robolectric tests of the storage layer on a test document provider installed over a temporary
 * folder: the picked tree is stored and checked, initDirectories creates the app folders and file,
 * and streams from FileFacade (through the tree) and FileUtils (through java.io) overwrite or
 * append on request.
 */
package app.util.file

import org.dravenex.szmj.TestStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoragePathsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun initDirectoriesCreatesTheAppFoldersInThePickedTree() {
        val tree = TestStorageProvider.install(folder.root)
        assertTrue(SafFileOps.setTreeRoot(tree.toString()))
        // The root is read back under the key it was stored with.
        assertTrue(SafFileOps.isTreeRootValid())

        assertTrue(StoragePaths.initDirectories())

        // The provider puts the picked tree at folder/root, and the app's folders go under szmj
        // inside it.
        val app = File(folder.root, "root/szmj")
        for (dir in listOf("PDF文件", "图片分享", "异常", "短信", "其它分享资源")) {
            assertTrue(dir, File(app, dir).isDirectory)
        }
        assertTrue(File(app, "短信插入内容.txt").isFile)
        // A root-only path is the picked folder itself.
        assertTrue(SafFileOps.findDocumentFile(File.separator)!!.isDirectory)
    }

    @Test
    fun openOutputStreamAppendsWhenAsked() {
        val tree = TestStorageProvider.install(folder.root)
        SafFileOps.setTreeRoot(tree.toString())
        // Paths are relative to the root of the picked tree.
        FileFacade.openOutputStream("szmj/a.txt", false)!!.use { it.write("ab".toByteArray()) }
        FileFacade.openOutputStream("szmj/a.txt", true)!!.use { it.write("cd".toByteArray()) }
        assertEquals("abcd", File(folder.root, "root/szmj/a.txt").readText())
        // Without append the old content is dropped before writing.
        FileFacade.openOutputStream("szmj/a.txt", false)!!.use { it.write("x".toByteArray()) }
        assertEquals("x", File(folder.root, "root/szmj/a.txt").readText())
    }

    @Test
    fun javaIoStreamAppendsWhenAsked() {
        val path = File(folder.root, "b/c.txt").path
        // The parent folder b doesn't exist yet, and the write still succeeds.
        FileUtils.getDataOutputStream(path, false)!!.use { it.write("ab".toByteArray()) }
        FileUtils.getDataOutputStream(path, true)!!.use { it.write("cd".toByteArray()) }
        assertEquals("abcd", File(path).readText())
        assertFalse(FileUtils.isExistingFile(File(folder.root, "none").path))
    }
}
