package org.dravenex.szmj.activity

import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.preference.PreferenceManager
import app.bridge.PathManager
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.mainFrameRequest
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.pickedStorageWithNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SzmjWebVersionActivityTest {
    @get:Rule
    val folder = TemporaryFolder()



    @Test
    fun theDrawerOpensTheWebVersionOfTheChannelAndItsRefreshHookRebuildsIt() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.root, server.url)

            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Waiting until the main WebView has loaded a URL means startup has finished before
            // the drawer item is used.
            idleUntil { shadowOf(MainActivity.getBinding(main).incAppBarMain.incContentMain.webView).lastLoadedUrl != null }
            MainActivity.getBinding(main).navView.menu.performIdentifierAction(R.id.nav_web_version, 0)
            var intent: android.content.Intent? = null
            // The started intent may appear only after later looper work, so it is polled for and
            // captured inside the condition.
            idleUntil { shadowOf(main).nextStartedActivity?.also { intent = it } != null }
            assertEquals(SzmjWebVersionActivity::class.java.name, intent!!.component!!.className)

            val activity = Robolectric.buildActivity(SzmjWebVersionActivity::class.java, intent).setup().get()
            val webView = activity.findViewById<WebView>(R.id.webView)
            val backup = File(activity.cacheDir, "szmj_web/index_bak.html")
            assertEquals(Uri.fromFile(backup).toString(), shadowOf(webView).lastLoadedUrl)
            // The local page's scripts may read no other local file and send nothing to other origins.
            assertFalse(webView!!.settings.allowFileAccessFromFileURLs || webView.settings.allowUniversalAccessFromFileURLs)
            // The page's refresh link now calls the app's hook.
            assertTrue(backup.readText().contains("onClick=\"refreshByAndroid()\""))

            // The new index.html has a different onClick and new text, so a rebuild shows up as
            // that text appearing in the backup.
            File(activity.cacheDir, "szmj_web/index.html").writeText("<nav onClick=\"x()\">新内容</nav>")
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mainFrameRequest("js://webview?arg=1")))
            assertTrue(backup.readText().contains("新内容"))
        }
    }

    @Test
    fun aMissingIndexFileIsReported() {
        // The file is deleted first so that the missing-file case holds whatever earlier state the
        // cache directory had.
        File(MyApp.appContext.cacheDir, "szmj_web/index.html").delete()
        Robolectric.buildActivity(SzmjWebVersionActivity::class.java,
            SzmjWebVersionActivity.createIntent(MyApp.appContext, false)).setup()
        // The error must already be the latest dialog after setup, with no user action.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("Web文件不存在"))
    }
}
