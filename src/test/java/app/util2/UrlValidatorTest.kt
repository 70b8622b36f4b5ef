/*
 * Robolectric tests of UrlValidator.downloadSzzd: it picks a channel from the node file in the
 * test storage tree, downloads the catalogue from it, and leaves CatalogRepository's loadState
 * LOADED or FAILED. runBlocking waits for the suspend call, and setUp clears PathManager's sources
 * so that each test's node file is read.
 */
package app.util2

import app.bridge.PathManager
import app.catalog.CatalogRepository
import app.state.LoadState
import app.util.file.SafFileOps
import kotlinx.coroutines.runBlocking
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.TestStorageProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UrlValidatorTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        SafFileOps.setTreeRoot(TestStorageProvider.install(folder.newFolder("storage")).toString())
        PathManager.getInstance().sources.clear()
    }

    /**
     * Writes a node file holding one URL at the place in the picked tree that PathManager reads.
     */
    private fun nodeFile(url: String) =
        File(folder.root, "storage/root/szmj/储存节点/节点.txt").apply { parentFile!!.mkdirs(); writeText("$url\n") }

    @Test
    fun downloadSzzdFillsTheCatalogueFromTheChannel() {
        SiteServerProcess(File("stubs/site")).use { server ->
            nodeFile(server.url)
            assertTrue(runBlocking { UrlValidator.downloadSzzd() })

            assertEquals(LoadState.LOADED, CatalogRepository.loadState)
            // The repository records the channel it loaded from.
            assertEquals(server.url, CatalogRepository.pathRecord!!.url)
            assertTrue(CatalogRepository.hasItems())
            assertTrue(CatalogRepository.hasCategories())
            // The stub site's last playable item is its story mp3, joined to the channel URL.
            assertEquals("${server.url}/audio/story.mp3", CatalogRepository.buildPlayableItems(server.url).last().source)
        }
    }

    @Test
    fun brokenCatalogueLeavesItNotLoaded() {
        val site = folder.newFolder("site")
        File(site, "index.html").writeText("<html></html>")
        // The file named by catalogHash is cut off in the middle of its JSON, so parsing fails
        // although the channel answers.
        File(site, CatalogRepository.catalogHash).writeText("{\"soh\": [")
        SiteServerProcess(site).use { server ->
            nodeFile(server.url)
            assertFalse(runBlocking { UrlValidator.downloadSzzd() })
            assertEquals(LoadState.FAILED, CatalogRepository.loadState)
        }
    }

    @Test
    fun noChannelLeavesItNotLoaded() {
        // Nothing listens on this port, so no channel answers.
        nodeFile("http://127.0.0.1:${SiteServerProcess.freePort()}")
        assertFalse(runBlocking { UrlValidator.downloadSzzd() })
        assertEquals(LoadState.FAILED, CatalogRepository.loadState)
        assertEquals("未找到可用的通道", CatalogRepository.statusMessage)
    }
}
