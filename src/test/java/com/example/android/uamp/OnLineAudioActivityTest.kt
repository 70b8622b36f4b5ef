package com.example.android.uamp

import android.content.ComponentName
import android.content.Intent
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.activity.MainActivity
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.pickedStorageWithNodes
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
import service.MusicService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OnLineAudioActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun list(activity: OnLineAudioActivity) =
        activity.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.list)!!

    private fun titles(activity: OnLineAudioActivity) = (list(activity).adapter as MediaItemAdapter).currentList.map { it.title }

    /** Taps the row of [title], as bound by the list's adapter. */
    private fun click(activity: OnLineAudioActivity, title: String) {
        val list = list(activity)
        val adapter = list.adapter as MediaItemAdapter
        val holder = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(holder, titles(activity).indexOf(title))
        holder.itemView.performClick()
    }

    @Test
    fun theDrawerOpensTheChannelsCatalogueByCategory() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.root, server.url)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { main.supportActionBar?.subtitle != null }
            MainActivity.getBinding(main).navView.menu.performIdentifierAction(R.id.nav_online_audio, 0)
            val intent = shadowOf(main).nextStartedActivity

            // The system binds the media browser service when the screen connects to it.
            val service = Robolectric.buildService(MusicService::class.java).create().get()
            shadowOf(MyApp.appContext as android.app.Application).setComponentNameAndServiceForBindService(
                ComponentName(MyApp.appContext, MusicService::class.java), service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))

            val activity = Robolectric.buildActivity(OnLineAudioActivity::class.java, intent).setup().get()
            idleUntil { activity.supportFragmentManager.fragments.isNotEmpty() && runCatching { titles(activity).isNotEmpty() }.getOrDefault(false) }
            assertTrue(titles(activity).containsAll(listOf("希望之声", "明慧广播", "故事")))

            click(activity, "故事")
            idleUntil { runCatching { titles(activity) == listOf("故事") }.getOrDefault(false) }
            assertEquals(listOf("故事"), titles(activity))
        }
    }
}
