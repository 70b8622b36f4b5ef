package org.dravenex.szmj.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.bridge.PathManager
import app.media.Bookmark
import app.storage.BookmarkData
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.mainFrameRequest
import org.dravenex.szmj.pickedStorageWithNodes
import org.dravenex.szmj.fragment.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.s401.szmj.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BookmarksActivityTest {
    @get:Rule
    val folder = TemporaryFolder()


    private fun save(pageId: String, title: String) = MyApp.dbHandler.insert(BookmarkData(Bookmark(pageID = pageId, title = title)))

    private fun list(activity: BookmarksActivity) = activity.findViewById<RecyclerView>(R.id.list)!!.apply { measure(0, 0); layout(0, 0, 320, 2000) }

    private fun titles(activity: BookmarksActivity) = MyApp.dbHandler.getBookmarks().map { it.title }.also {
        assertEquals(it.size, list(activity).adapter!!.itemCount)
    }

    @Test
    fun theHomeToolbarSavesThePageThatTheListOpensAsBookmarked() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.root, server.url)
            save("efgh5678", "第二页")

            // On the home screen the user follows the link to the site's page abcd1234 and bookmarks it.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val home = MainActivity.getBinding(main).incAppBarMain.incContentMain.webView
            idleUntil { shadowOf(home).lastLoadedUrl != null }
            home.loadUrl("${server.url}/abcd1234")
            shadowOf(home).webChromeClient.onReceivedTitle(home, "书签页")
            shadowOf(main).clickMenuItem(R.id.action_bookmark)
            idleUntil { MyApp.dbHandler.getBookmarks().size == 2 }

            MainActivity.getBinding(main).navView.menu.performIdentifierAction(R.id.nav_bookmarks, 0)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(server.url, intent.getStringExtra("path"))
            val activity = Robolectric.buildActivity(BookmarksActivity::class.java, intent).setup().get()
            assertEquals(listOf("书签页", "第二页"), titles(activity))

            // The new bookmark opens its page on the channel.
            list(activity).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idleUntil { activity.supportFragmentManager.fragments.lastOrNull() is WebViewFragment }
            val webView = activity.findViewById<WebView>(R.id.webView)
            idleUntil { shadowOf(webView).lastLoadedUrl != null }
            assertEquals("${server.url}/abcd1234", shadowOf(webView).lastLoadedUrl)

            // Images of the page that fail to load do not hold up the screen.
            val image = object : WebResourceRequest by mainFrameRequest("${server.url}/a.png") { override fun isForMainFrame() = false }
            val refused = object : WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
                override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
            }
            val started = System.currentTimeMillis()
            repeat(10) { shadowOf(webView).webViewClient.onReceivedError(webView, image, refused) }
            assertTrue(System.currentTimeMillis() - started < 1000)

            // The page starts as bookmarked; the toggle removes it and adds it back.
            shadowOf(webView).webViewClient.onPageStarted(webView, "${server.url}/abcd1234", null)
            shadowOf(webView).webChromeClient.onReceivedTitle(webView, "书签页")
            shadowOf(activity).clickMenuItem(R.id.action_bookmark)
            idleUntil { MyApp.dbHandler.getBookmarks().size == 1 }
            assertEquals(listOf("efgh5678"), MyApp.dbHandler.getBookmarks().map { it.pageID })
            shadowOf(activity).clickMenuItem(R.id.action_bookmark)
            idleUntil { MyApp.dbHandler.getBookmarks().size == 2 }
            assertEquals("abcd1234", MyApp.dbHandler.getBookmarks().first().pageID)
        }
    }

    private fun bookmarksScreen() = Robolectric.buildActivity(BookmarksActivity::class.java,
        Intent(MyApp.appContext, BookmarksActivity::class.java).putExtra("path", "http://localhost:1")).setup().get()

    @Test
    fun selectedBookmarksAreDeletedFromTheDatabase() {
        save("abcd", "一")
        save("efgh", "二")
        save("ijkl", "三")
        val activity = bookmarksScreen()
        fun row(position: Int) = list(activity).findViewHolderForAdapterPosition(position)!!.itemView
        row(1).performLongClick()
        // A new long press starts the selection afresh, and rebound rows still show what is selected.
        row(0).performLongClick()
        row(2).performClick()
        assertEquals("已选择2个书签", activity.title)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.VISIBLE), (0..2).map { row(it).findViewById<View>(R.id.ivCheckIcon)!!.visibility })

        shadowOf(activity).clickMenuItem(R.id.action_delete)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("二"), titles(activity))
        assertEquals("书签", activity.title)
    }

    @Test
    fun anEmptyDatabaseShowsAnEmptyList() {
        val activity = bookmarksScreen()
        assertEquals(0, list(activity).adapter!!.itemCount)
        assertTrue(titles(activity).isEmpty())
    }
}
