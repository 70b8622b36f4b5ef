/*
 * End-to-end Robolectric tests of the online audio screen: a stub site serves the catalogue and
 * media, a MusicService built by Robolectric answers the app's next bind, and each test opens the
 * screen from the main drawer, taps list rows and watches the service's ExoPlayer. Helpers read
 * private fields by reflection, bind and click rows through the adapter, and run the main looper
 * until a condition holds, because loading and playback are asynchronous. A service must be
 * registered before the bind it is to answer.
 */
package com.example.android.uamp

import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaController
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import app.injection.ViewModelFactories
import com.google.android.exoplayer2.ExoPlayer
import download.queue.DownloadQueue
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.activity.MainActivity
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.pickedStorageWithNodes
import org.dravenex.szmj.routeSession
import org.dravenex.szmj.runRequestedDownloads
import org.dravenex.szmj.siteWithCatalogue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.s401.szmj.R
import service.MusicService
import service.MusicServiceConnection
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OnLineAudioActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Reads a field declared on the object's own class by reflection; fields of a superclass are
     * not found.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** Each test is a fresh start of the app, whose screens share one service connection. */
    @Before
    fun newConnection() = ViewModelFactories.javaClass.getDeclaredField("connection").run { isAccessible = true; set(null, null) }

    /** The system's part: the service that the app's next bind reaches, with its session routed to the app's controller. */
    private fun serviceForNextBind(): MusicService {
        // create runs onCreate, which builds the session and player read below.
        val service = Robolectric.buildService(MusicService::class.java).create().get()
        // The lambda reads the connection when it runs, so a connection made by a later bind is
        // seen; while none exists it gives an empty list.
        routeSession(service.field("session")) {
            listOfNotNull(ViewModelFactories.field<MusicServiceConnection?>("connection")
                ?.field<MediaControllerCompat?>("mediaController")?.mediaController as MediaController?)
        }
        // Registers this service's binder for MusicService's component, so the app's next
        // bindService gets it.
        shadowOf(MyApp.appContext as android.app.Application).setComponentNameAndServiceForBindService(
            ComponentName(MyApp.appContext, MusicService::class.java), service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        return service
    }

    private fun drawerIntent(): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { main.supportActionBar?.subtitle != null }
        MainActivity.getBinding(main).navView.menu.performIdentifierAction(R.id.nav_online_audio, 0)
        // The drawer item starts the audio screen; its intent is captured and returned for
        // building that activity.
        return shadowOf(main).nextStartedActivity
    }

    private fun list(activity: OnLineAudioActivity) =
        activity.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.list)!!

    /**
     * Gives an empty list while the fragment, its view or the adapter isn't ready, instead of
     * failing.
     */
    private fun titles(activity: OnLineAudioActivity) =
        runCatching { (list(activity).adapter as MediaItemAdapter).currentList.map { it.title } }.getOrDefault(emptyList())

    /** Taps the row of [title], as bound by the list's adapter, and waits for the list it opens. */
    private fun click(activity: OnLineAudioActivity, title: String, opens: List<String>? = null) {
        val list = list(activity)
        val adapter = list.adapter as MediaItemAdapter
        // Binds a new holder at the title's index, so a row can be clicked whether or not it is
        // laid out.
        val holder = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(holder, titles(activity).indexOf(title))
        holder.itemView.performClick()
        // With opens null the condition holds at once.
        idleUntil { opens == null || titles(activity) == opens }
    }

    /** Opens the screen and taps the category 故事 and its item, as the user does. */
    private fun openAndPlayStory(intent: Intent) = Robolectric.buildActivity(OnLineAudioActivity::class.java, intent).setup().also {
        idleUntil { titles(it.get()).isNotEmpty() }
        click(it.get(), "故事", opens = listOf("故事"))
        click(it.get(), "故事")
    }

    /** Lets the player's clock run until [condition] holds, at most 20 s. */
    private fun playUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // idleFor moves the main looper's clock on 100 ms per step, while sleep gives the player's
        // threads and the stub server real time to run.
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun theDrawerOpensTheCatalogueByCategoryAndAnItemPlaysItsUrl() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.root, server.url)
            // Registered before the screen exists, so the screen's bind reaches this service.
            val service = serviceForNextBind()
            val activity = Robolectric.buildActivity(OnLineAudioActivity::class.java, drawerIntent()).setup().get()
            idleUntil { titles(activity).isNotEmpty() }
            // The root shows the two radio sources and the 故事 category.
            assertTrue(titles(activity).containsAll(listOf("希望之声", "明慧广播", "故事")))

            // The first tap opens the category, whose only item is also titled 故事; the second tap
            // plays it.
            click(activity, "故事", opens = listOf("故事"))
            click(activity, "故事")
            val player = service.field<ExoPlayer>("player")
            playUntil { player.currentPosition > 0 }
            assertEquals("${server.url}/audio/story.mp3", player.currentMediaItem?.localConfiguration?.uri.toString())
            assertTrue(player.playWhenReady)
            // The history row is found by the catalogue's relative URL, not the one joined to the
            // channel.
            assertEquals("故事", MyApp.dbHandler.getPlaybackByUrl("/audio/story.mp3")?.title)
        }
    }

    @Test
    fun theDownloadIconSavesEachEpisodeOfAnEntryInAFileOfItsOwn() {
        // Adds a second episode, with its subtitle, to the 故事 entry.
        val site = siteWithCatalogue(folder.newFolder("site")) {
            it.replace("[\"/audio/story.mp3\"]", "[\"/audio/story.mp3\", \"/audio/story2.mp3\"]").replace("[\"故事 第一集\"]", "[\"故事 第一集\", \"故事 第二集\"]")
        }
        // 4096 bytes counting 0 to 255 over and over.
        File(site, "audio/story2.mp3").writeBytes(ByteArray(4096) { it.toByte() })
        SiteServerProcess(site).use { server ->
            pickedStorageWithNodes(folder.newFolder("storage"), server.url)
            // Clears tasks left by earlier tests, so only this test's two downloads run.
            DownloadQueue.getTasks().clear()
            serviceForNextBind()
            val activity = Robolectric.buildActivity(OnLineAudioActivity::class.java, drawerIntent()).setup().get()
            idleUntil { titles(activity).isNotEmpty() }
            click(activity, "故事", opens = listOf("故事", "故事"))
            val adapter = list(activity).adapter as MediaItemAdapter
            (0..1).forEach { position ->
                adapter.onCreateViewHolder(list(activity), 0).also { adapter.onBindViewHolder(it, position) }
                    .itemView.findViewById<android.view.View>(R.id.ivDownload)!!.performClick()
            }

            runRequestedDownloads("${server.url}/audio/story.mp3", "${server.url}/audio/story2.mp3")
            // Maps each saved file's name to a hash of its bytes, so names and contents are
            // checked in one assertion.
            val saved = File(activity.cacheDir, "szmj_app").listFiles()!!.associate { it.name to it.readBytes().contentHashCode() }
            assertEquals(mapOf("故事  第一集.mp3" to File(site, "audio/story.mp3").readBytes().contentHashCode(),
                "故事  第二集.mp3" to File(site, "audio/story2.mp3").readBytes().contentHashCode()), saved)
        }
    }

    @Test
    fun closingAndReopeningResumesAtTheSavedPosition() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.root, server.url)
            val first = serviceForNextBind()
            val intent = drawerIntent()
            val screen = openAndPlayStory(intent)
            // Waits until playback has saved a position over one second in the history.
            playUntil { (MyApp.dbHandler.getPlaybackByUrl("/audio/story.mp3")?.position ?: 0) > 1000 }
            val saved = MyApp.dbHandler.getPlaybackByUrl("/audio/story.mp3")!!
            // progress holds the player's duration.
            assertEquals(first.field<ExoPlayer>("player").duration, saved.progress)

            // Closing the screen unbinds the service, which the system then ends; the next bind starts another.
            val second = serviceForNextBind()
            screen.pause().stop().destroy()
            first.onDestroy()
            openAndPlayStory(intent)
            val player = second.field<ExoPlayer>("player")
            idleUntil { player.currentMediaItem != null }
            // Playback resumes within 500 ms after the saved position; on failure the message
            // shows both values.
            assertTrue("${player.currentPosition} from ${saved.position}", player.currentPosition in saved.position until saved.position + 500)
        }
    }

    @Test
    fun switchingTheChannelFromTheRootMenuPlaysFromTheNextChannel() {
        SiteServerProcess(File("stubs/site")).use { server ->
            val other = server.url.replace("127.0.0.1", "localhost")
            pickedStorageWithNodes(folder.root, server.url, other)
            serviceForNextBind()
            val activity = Robolectric.buildActivity(OnLineAudioActivity::class.java, drawerIntent()).setup().get()
            idleUntil { titles(activity).isNotEmpty() }

            // The switch is expected to bind anew, so the next service is registered before the
            // menu click.
            val next = serviceForNextBind()
            shadowOf(activity).clickMenuItem(R.id.action_switch_path)
            playUntil { next.field<app.media.library.AbstractMusicSource>("source").state == 3 && titles(activity).isNotEmpty() }
            click(activity, "故事", opens = listOf("故事"))
            click(activity, "故事")
            idleUntil { next.field<ExoPlayer>("player").currentMediaItem != null }
            // The item plays from the second host, so the channel moved on.
            assertEquals("$other/audio/story.mp3", next.field<ExoPlayer>("player").currentMediaItem?.localConfiguration?.uri.toString())
        }
    }

    @Test
    fun anEmptyCatalogueClosesTheScreenWithResult6() {
        val site = folder.newFolder("site")
        File("stubs/site").copyRecursively(site)
        // Replaces that site file with JSON holding only a newapp entry, so no catalogue lists are
        // given.
        File(site, "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49").writeText("""{"newapp": {"appname": "szmj.apk", "version": "1.0"}}""")
        SiteServerProcess(site).use { server ->
            pickedStorageWithNodes(folder.newFolder("storage"), server.url)
            // No service is registered; during setup the screen finishes with result code 6.
            val activity = Robolectric.buildActivity(OnLineAudioActivity::class.java, drawerIntent()).setup().get()
            assertEquals(6, shadowOf(activity).resultCode)
            assertTrue(activity.isFinishing)
        }
    }
}
