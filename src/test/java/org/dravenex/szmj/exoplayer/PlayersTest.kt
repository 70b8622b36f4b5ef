/*
 * Covers the two ExoPlayer-based screens, PlayerZb1Activity for live TV and
 * PlayerWebVideoActivity, against a local site server. Live TV is checked for the first channel's
 * stream URL and for the current and next programme names from a guide rewritten around the
 * present time. It is also checked for saving a chosen aspect ratio in the channel selection store
 * and restoring it on the next start, and for moving to another path after repeated source errors.
 * The web video player is checked for playing a given URL or one found on a page, and for pausing
 * when audio focus is lost for good. It must also fast-forward while the length is unknown and
 * restore automatic brightness when destroyed.
 */
package org.dravenex.szmj.exoplayer

import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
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
import org.junit.Assert.assertFalse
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

    /**
     * Null when there is no player or no current item, which lets the idleUntil conditions wait
     * for playback to be set up.
     */
    private fun uriOf(player: com.google.android.exoplayer2.ExoPlayer?) = player?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** The stand-in site with a live-TV guide for today: one programme an hour ago, the next in an hour. */
    private fun siteWithTodaysGuide(): File {
        val site = folder.newFolder("site")
        File("stubs/site").copyRecursively(site)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())
        // With now at 14:20, today's entries become 00:00 早间, 13:20 新闻 and 23:59 晚间, so 新闻 is
        // current and 晚间 is next. Tomorrow's date holds a single 00:00 entry.
        val now = Date().time
        val catalogue = File(site, "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49")
        // The non-greedy regex replaces the existing schedules array up to its closing ]}]}], and
        // the replacement writes that closing text back at its end.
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
            // The player gets its media item only after asynchronous work, so the test waits for a
            // URI first.
            idleUntil { uriOf(video.player) != null }

            assertEquals("${server.url}/live/a.m3u8", uriOf(video.player))
            assertEquals("新闻", tv.findViewById<TextView>(R.id.programName)!!.text.toString())
            assertEquals("下一节目：晚间", tv.findViewById<TextView>(R.id.nextProgramName)!!.text.toString())

            // Another app takes the audio focus for good: the channel pauses.
            loseAudioFocus()
            // With playWhenReady false the player stays paused, even though the player object is
            // kept.
            assertFalse(video.player!!.playWhenReady)
        }
    }

    @Test
    fun aChosenAspectIsSavedForTheChannelAndRestoredOnTheNextStart() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.newFolder("storage"), server.url)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { main.supportActionBar?.subtitle != null }
            val tv = Robolectric.buildActivity(PlayerZb1Activity::class.java).setup().get()
            // From the first start's 原始, the second entry 全屏 fills the frame.
            tv.findViewById<android.view.View>(R.id.ivRatio)!!.performClick()
            // The ratio choices appear in a PopupWindow read from the application shadow, and its
            // content view's children are the entries in order.
            val popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow
            (popup.contentView as android.view.ViewGroup).getChildAt(1).performClick()
            // The choice is stored under channel type 0, and single() also requires exactly one
            // such row.
            assertEquals("全屏", app.channelselect.ChannelSelectionDbHolder.getInstance().queryByType(0).single().ratio)
            val frame = tv.findViewById<android.view.View>(R.id.videoFrame)!!
            // The private resizeMode field is read by reflection, so its name must match the
            // frame's class.
            assertEquals(1, frame.javaClass.getDeclaredField("resizeMode").apply { isAccessible = true }.get(frame))

            val next = Robolectric.buildActivity(PlayerZb1Activity::class.java).setup().get()
            // A fresh activity that reads the stored ratio into currentResizeName shows that the
            // saved choice survives a restart.
            assertEquals("全屏", PlayerZb1Activity::class.java.getDeclaredField("currentResizeName")
                .apply { isAccessible = true }.get(next))
        }
    }

    @Test
    fun sourceErrorsLeadToTheNextPath() {
        SiteServerProcess(File("stubs/site")).use { server ->
            val other = server.url.replace("127.0.0.1", "localhost")
            pickedStorageWithNodes(folder.newFolder("storage"), server.url, other)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { main.supportActionBar?.subtitle != null }
            val tv = Robolectric.buildActivity(PlayerZb1Activity::class.java).setup().get()
            val video = tv.findViewById<ExoVideoView>(R.id.videoView)!!
            idleUntil { uriOf(video.player) != null }
            // Which path plays first is not fixed, so it is recorded here and the comparison below
            // uses a set.
            val first = uriOf(video.player)!!

            // The player reports a source error twice: the first is retried, the second fetches a new path.
            val listener = ExoVideoView::class.java.getDeclaredField("playerErrorListener").apply { isAccessible = true }
                .get(video) as ExoVideoView.PlayerErrorListener
            // The private playerErrorListener is fetched by reflection and called directly with a
            // source error built for a bad HTTP status.
            repeat(2) {
                listener.onPlayerError(com.google.android.exoplayer2.ExoPlaybackException.createForSource(
                    java.io.IOException("404"), com.google.android.exoplayer2.PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
                idleUntil { true }
            }
            // Waits for a URI that differs from the first one, meaning the other path is now
            // playing.
            idleUntil { uriOf(video.player) != null && uriOf(video.player) != first }
            assertEquals(setOf("${server.url}/live/a.m3u8", "$other/live/a.m3u8"), setOf(first, uriOf(video.player)))
        }
    }

    /**
     * Calls the listener of the most recent audio focus request with AUDIOFOCUS_LOSS, the
     * permanent kind of loss.
     */
    private fun loseAudioFocus() = shadowOf(MyApp.appContext.getSystemService(AudioManager::class.java))
        .lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)

    /**
     * With PlayOriginalUrl true, VideoUrl is played as given; with false, the URL is treated as a
     * page in which the stream is looked up, as the two uses below show.
     */
    private fun webVideo(url: String, original: Boolean) = Robolectric.buildActivity(PlayerWebVideoActivity::class.java,
        Intent(MyApp.appContext, PlayerWebVideoActivity::class.java).putExtra("VideoUrl", url)
            .putExtra("VideoName", "片").putExtra("PlayOriginalUrl", original)).setup().get()
        .findViewById<ExoVideoViewForWebVideo>(R.id.evvWebVideo)!!

    @Test
    fun webVideoPlaysTheGivenUrlOrTheOneOnItsPage() {
        val site = folder.newFolder("site")
        // The page names the stream only as a relative path, held in a ymk_m3u8 script variable.
        File(site, "page").writeText("<script>var ymk_m3u8 = '/hls/index.m3u8';</script>")
        SiteServerProcess(site).use { server ->
            val local = server.url.replace("127.0.0.1", "localhost")
            val film = webVideo("$local/video/film.mp4", true)
            assertEquals("$local/video/film.mp4", uriOf(film.player))
            // Another app takes the audio focus for good: the video pauses.
            loseAudioFocus()
            assertFalse(film.player!!.playWhenReady)
            // Fast-forward while the length is not known yet moves on 15 s instead of going back to the start.
            film.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
            // A position of 15000 ms, reached from 0, shows the 15 s step being taken while the
            // duration is still unknown.
            assertEquals(15_000L, film.player!!.currentPosition)

            val video = webVideo("$local/page", false)
            idleUntil { uriOf(video.player) != null }
            // The expected stream URL is https on localhost with the server's port, joined with
            // the page's relative /hls/index.m3u8.
            assertEquals("https://localhost:${server.port}/hls/index.m3u8", uriOf(video.player))
        }
    }

    @Test
    fun aBrightnessSwipeInTheWebVideoPlayerGivesTheSystemItsAutomaticBrightnessBackOnLeaving() {
        val resolver = MyApp.appContext.contentResolver
        // The system starts in automatic mode with brightness 153, so both the switch to manual
        // and the return to automatic can be observed.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 153)
        val screen = Robolectric.buildActivity(PlayerWebVideoActivity::class.java,
            Intent(MyApp.appContext, PlayerWebVideoActivity::class.java).putExtra("VideoUrl", "http://localhost:1/a.mp4")).setup()

        // An upward swipe on the left side sets the window's brightness, the system on manual meanwhile.
        val area = screen.get().findViewById<View>(R.id.centerContentWrapper)!!
        // Down at (20, 300), then a move to (20, 150) 10 ms later: a 150-pixel upward drag near
        // the left edge.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, 300f, 0))
        area.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20f, 150f, 0))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))

        // Taking the screen through pause, stop and destroy must put the system mode back to
        // automatic.
        screen.pause().stop().destroy()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }
}
