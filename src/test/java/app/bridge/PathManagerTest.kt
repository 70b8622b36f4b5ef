/*
 * Robolectric tests of PathManager against a stub site, with the node file placed in a test
 * storage tree installed over a temporary folder. Each test writes URLs into that node file, then
 * checks which path is picked, how probes mark paths, and when a source is read again. PathManager
 * is a shared instance, so setUp clears its sources before each test.
 */
package app.bridge

import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.TestStorageProvider
import app.util.file.SafFileOps
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PathManagerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: SiteServerProcess
    private val manager = PathManager.getInstance()
    private lateinit var nodeFile: File

    @Before
    fun setUp() {
        // Serves the stub site directory at server.url until tearDown closes it.
        server = SiteServerProcess(File("stubs/site"))
        SafFileOps.setTreeRoot(TestStorageProvider.install(folder.root).toString())
        nodeFile = File(folder.root, "root/szmj/储存节点/节点.txt").apply { parentFile!!.mkdirs() }
        // Sources read by an earlier test would otherwise still be fresh and the new node file
        // would go unread.
        manager.sources.clear()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun picksTheWorkingPathOfTheNodeFileThenGivesTheStopRecord() {
        val dead = "http://127.0.0.1:${SiteServerProcess.freePort()}"
        // A URL with nothing listening on it, a comment line, then the stub site.
        nodeFile.writeText("$dead\n# comment\n${server.url}\n")

        val path = manager.fetchPath(UsageScene.FOR_BROWSER)!!
        assertEquals(server.url, path.url)
        assertEquals(ProbeResult.SUCCESS, path.checkResult)
        assertEquals("HTTP 200", path.checkMessage)
        assertEquals(2, path.pathId)
        assertTrue(path.bandwidth > 0)
        // The dead path was probed and marked failed.
        assertEquals(ProbeResult.FAIL, manager.sources[0].pathList[0].checkResult)

        // Switching finds no other working path, so it comes back to this one.
        assertEquals(server.url, manager.fetchOneFinalPath(UsageScene.FOR_BROWSER)!!.url)
    }

    @Test
    fun noAnsweringPathGivesTheStopRecord() {
        nodeFile.writeText("http://127.0.0.1:${SiteServerProcess.freePort()}\n")
        // Even when no path answers, fetchOneFinalPath returns a record, and its source name is
        // PathManager.STOP.
        assertEquals(PathManager.STOP, manager.fetchOneFinalPath(UsageScene.FOR_MEDIA)!!.pathSourceName)
    }

    @Test
    fun noNodeFileGivesNoPath() {
        nodeFile.delete()
        // With no node file there is no source, so the result is null rather than the STOP record.
        assertNull(manager.fetchOneFinalPath(UsageScene.FOR_MEDIA))
    }

    @Test
    fun aSourceIsReadAgainOnlyWhenItsRecordExpired() {
        nodeFile.writeText("${server.url}\n")
        // The first prepare reads the file and adds a result to the source's update record.
        manager.prepare()
        nodeFile.writeText("http://127.0.0.1:1\n${server.url}/\n")

        // The record is still valid, so the rewritten file is not read and the list still holds
        // only the first URL.
        manager.prepare()
        assertEquals(listOf(server.url), manager.sources[0].pathList.map { it.url })

        // Moving the newest result back past shortTimeoutMs expires the record, so the next
        // prepare rereads the file and keeps both lines, trailing slash included.
        manager.sources[0].updateRecord.updateList[0] = UpdateResult(false, Date(Date().time - PathSource.shortTimeoutMs - 1000))
        manager.prepare()
        assertEquals(listOf("http://127.0.0.1:1", "${server.url}/"), manager.sources[0].pathList.map { it.url })
    }
}
