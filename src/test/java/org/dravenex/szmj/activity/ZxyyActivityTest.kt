/*
 * Tests the online-video screen opened from the drawer against a local site server.
 * openFromTheDrawer points storage at the channel and waits for MainActivity's subtitle. It then
 * builds ZxyyActivity from the intent the drawer item starts. rows creates and binds one view
 * holder per adapter position by hand, because no layout pass runs. The tests check the bound
 * category and entry rows and that a row click plays its URL. They also check that each episode's
 * download icon saves a file of its own in cacheDir/szmj_app, and that an empty catalogue finishes
 * the screen with result 6.
 */
package org.dravenex.szmj.activity

import androidx.recyclerview.widget.RecyclerView
import download.queue.DownloadQueue
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.adapter.MediaRecyclerAdapter
import org.dravenex.szmj.exoplayer.ui.ExoVideoViewForWebVideo
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.pickedStorageWithNodes
import org.dravenex.szmj.runRequestedDownloads
import org.dravenex.szmj.siteWithCatalogue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.s401.szmj.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ZxyyActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The screen as the drawer opens it, on a channel at [url]. */
    private fun openFromTheDrawer(url: String): ZxyyActivity {
        pickedStorageWithNodes(folder.newFolder("storage"), url)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A non-null subtitle is the sign that the main screen has finished loading its channel
        // before the drawer item is used.
        idleUntil { main.supportActionBar?.subtitle != null }
        MainActivity.getBinding(main).navView.menu.performIdentifierAction(R.id.nav_online_video, 0)
        return Robolectric.buildActivity(ZxyyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The rows as the list binds them. */
    private fun rows(activity: ZxyyActivity): List<RecyclerView.ViewHolder> {
        // The RecyclerView is taken as the first child of the content view, so the layout must
        // keep it there.
        val list = activity.findViewById<android.view.ViewGroup>(R.id.content)!!.getChildAt(0) as RecyclerView
        val adapter = list.adapter as MediaRecyclerAdapter
        // Binding each position directly yields a holder for every item, whether or not it would
        // be on screen.
        return (0 until adapter.itemCount).map { position ->
            adapter.onCreateViewHolder(list, adapter.getItemViewType(position)).also { adapter.onBindViewHolder(it, position) }
        }
    }

    @Test
    fun theDrawerListsTheCategoriesWithTheirItemsAndARowPlaysItsUrl() {
        SiteServerProcess(File("stubs/site")).use { server ->
            // The web video player takes no 127.0.0.1 links, so the channel is named by host name.
            val channel = server.url.replace("127.0.0.1", "localhost")
            val activity = openFromTheDrawer(channel)
            val rows = rows(activity)
            assertEquals("■ 纪录", (rows[0] as MediaRecyclerAdapter.MyViewHolderCategory).binding.tvCategory.text.toString())
            val item = (rows[1] as MediaRecyclerAdapter.MyViewHolderCommon).binding
            assertEquals(listOf("纪录片", "上集"), listOf(item.tvTitle.text.toString(), item.tvSubTitle.text.toString()))
            // Two rows in all: one category header followed by one entry.
            assertEquals(2, rows.size)

            item.root.performClick()
            val player = Robolectric.buildActivity(PlayerWebVideoActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
                .findViewById<ExoVideoViewForWebVideo>(R.id.evvWebVideo)!!.player
            assertEquals("$channel/video/film.mp4", player?.currentMediaItem?.localConfiguration?.uri.toString())

            // A recreated screen (its list restored by the system) hides the loading panel too.
            val recreated = Robolectric.buildActivity(ZxyyActivity::class.java).setup(android.os.Bundle()).get()
            assertEquals(android.view.View.GONE, recreated.findViewById<android.view.View>(R.id.incLoading)!!.visibility)
        }
    }

    @Test
    fun theDownloadIconSavesEachEpisodeOfAnEntryInAFileOfItsOwn() {
        val site = siteWithCatalogue(folder.newFolder("site")) {
            // The catalogue's one-episode arrays are widened to two URLs and two titles, so the
            // entry has the episodes 上集 and 下集.
            it.replace("[\"/video/film.mp4\"]", "[\"/video/film.mp4\", \"/video/film2.mp4\"]").replace("[\"上集\"]", "[\"上集\", \"下集\"]")
        }
        File(site, "video").mkdirs()
        // The two files differ in size (4096 and 2048 bytes) and byte pattern, so their content
        // hashes tell them apart.
        File(site, "video/film.mp4").writeBytes(ByteArray(4096) { it.toByte() })
        File(site, "video/film2.mp4").writeBytes(ByteArray(2048) { (it * 3).toByte() })
        SiteServerProcess(site).use { server ->
            DownloadQueue.getTasks().clear()
            // The shared download queue was emptied just before, so only the requests from this
            // test's clicks are in it.
            val activity = openFromTheDrawer(server.url)
            // drop(1) skips the category header, and the download icon of each entry row is
            // clicked.
            rows(activity).drop(1).forEach { (it as MediaRecyclerAdapter.MyViewHolderCommon).binding.ivDownload.performClick() }

            runRequestedDownloads("${server.url}/video/film.mp4", "${server.url}/video/film2.mp4")
            // Mapping each saved name to its content hash lets one assertion check both the naming
            // (title, space, episode, .mp4) and that each file's bytes match its source.
            val saved = File(activity.cacheDir, "szmj_app").listFiles()!!.associate { it.name to it.readBytes().contentHashCode() }
            assertEquals(mapOf("纪录片 上集.mp4" to File(site, "video/film.mp4").readBytes().contentHashCode(),
                "纪录片 下集.mp4" to File(site, "video/film2.mp4").readBytes().contentHashCode()), saved)
        }
    }

    @Test
    fun anEmptyCatalogueClosesTheScreenWithResult6() {
        val site = folder.newFolder("site")
        File("stubs/site").copyRecursively(site)
        // The catalogue file is overwritten with JSON that holds only a newapp entry, which leaves
        // no categories to list.
        File(site, "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49").writeText("""{"newapp": {"appname": "szmj.apk", "version": "1.0"}}""")
        SiteServerProcess(site).use { server ->
            val activity = openFromTheDrawer(server.url)
            // The screen must set result code 6 and be finishing.
            assertEquals(6, shadowOf(activity).resultCode)
            assertTrue(activity.isFinishing)
        }
    }
}
