package org.dravenex.szmj.exoplayer

import android.content.Intent
import android.widget.TextView
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.activity.MainActivity
import org.dravenex.szmj.activity.PlayerWebVideoActivity
import org.dravenex.szmj.activity.PlayerZb1Activity
import org.dravenex.szmj.exoplayer.ui.ExoVideoView
import org.dravenex.szmj.exoplayer.ui.ExoVideoViewForWebVideo
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.pickedStorageWithNodes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.s401.szmj.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PlayersTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun uriOf(player: com.google.android.exoplayer2.ExoPlayer?) = player?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** The stand-in site with a live-TV guide for today: one programme an hour ago, the next in an hour. */
    private fun siteWithTodaysGuide(): File {
        val site = folder.newFolder("site")
        File("stubs/site").copyRecursively(site)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
        val now = Date().time
        val catalogue = File(site, "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49")
        catalogue.writeText(catalogue.readText().replace(Regex("\"schedules\": \\[.*?]}]}]"),
            "\"schedules\": [{\"date\": \"${day.format(Date(now))}\", \"schedule\": [{\"time\": \"00:00\", \"title\": \"早间\"}, " +
                "{\"time\": \"${time.format(Date(now - 3_600_000))}\", \"title\": \"新闻\"}, {\"time\": \"23:59\", \"title\": \"晚间\"}]}, " +
                "{\"date\": \"${day.format(Date(now + 86_400_000))}\", \"schedule\": [{\"time\": \"00:00\", \"title\": \"次日\"}]}]}]"))
        return site
    }

    @Test
    fun liveTvFromTheDrawerPlaysTheFirstChannelOnTheChannelPathWithItsGuide() {
        SiteServerProcess(siteWithTodaysGuide()).use { server ->
            pickedStorageWithNodes(folder.newFolder("storage"), server.url)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { main.supportActionBar?.subtitle != null }
            MainActivity.getBinding(main).navView.menu.performIdentifierAction(R.id.nav_live_tv, 0)
            val tv = Robolectric.buildActivity(PlayerZb1Activity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val video = tv.findViewById<ExoVideoView>(R.id.videoView)!!
            idleUntil { uriOf(video.player) != null }

            assertEquals("${server.url}/live/a.m3u8", uriOf(video.player))
            assertEquals("新闻", tv.findViewById<TextView>(R.id.programName)!!.text.toString())
            assertEquals("下一节目：晚间", tv.findViewById<TextView>(R.id.nextProgramName)!!.text.toString())
        }
    }

    private fun webVideo(url: String, original: Boolean) = Robolectric.buildActivity(PlayerWebVideoActivity::class.java,
        Intent(MyApp.appContext, PlayerWebVideoActivity::class.java).putExtra("VideoUrl", url)
            .putExtra("VideoName", "片").putExtra("PlayOriginalUrl", original)).setup().get()
        .findViewById<ExoVideoViewForWebVideo>(R.id.evvWebVideo)!!

    @Test
    fun webVideoPlaysTheGivenUrlOrTheOneOnItsPage() {
        val site = folder.newFolder("site")
        File(site, "page").writeText("<script>var ymk_m3u8 = '/hls/index.m3u8';</script>")
        SiteServerProcess(site).use { server ->
            val local = server.url.replace("127.0.0.1", "localhost")
            assertEquals("$local/video/film.mp4", uriOf(webVideo("$local/video/film.mp4", true).player))

            val video = webVideo("$local/page", false)
            idleUntil { uriOf(video.player) != null }
            assertEquals("https://localhost:${server.port}/hls/index.m3u8", uriOf(video.player))
        }
    }
}
