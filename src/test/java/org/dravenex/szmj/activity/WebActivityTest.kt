/*
 * Drives WebActivity with the intent intentFor builds, which holds a title extra and the URL list
 * in the given order. One test loads the first URL on create and steps to the next URL through the
 * switch-path menu. A second switch within 5 s must be refused, and the screen must finish once no
 * URL is left. Other tests check that the screen finishes at start without an active network, and
 * that a video link goes to PlayerWebVideoActivity after a confirming dialog. The last shares
 * picked files as content URIs and keeps another screen's cache file after destroy.
 */
package org.dravenex.szmj.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.mainFrameRequest
import org.dravenex.szmj.resetFileProviderCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.s401.szmj.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /** The intent QrcodeFragment starts it with. */
    private fun intentFor(vararg urls: String) = Intent(MyApp.appContext, WebActivity::class.java)
        .putExtra("EXTRA_TITLE", "二维码链接")
        .putStringArrayListExtra("EXTRA_URLS", arrayListOf(*urls))


    @Test
    fun loadsItsLinkAndSwitchesToTheNextUntilNoneIsLeft() {
        // Only create() runs before the first check, because the first URL must already be loaded
        // during onCreate.
        val controller = Robolectric.buildActivity(WebActivity::class.java, intentFor("http://127.0.0.1:1/a", "http://127.0.0.1:2/b")).create()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("http://127.0.0.1:1/a", shadowOf(webView).lastLoadedUrl)
        controller.start().resume().visible()

        shadowOf(activity).clickMenuItem(R.id.action_switch_path)
        // The switch takes effect after a delay, so 300 ms of looper time is advanced before the
        // second URL is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertEquals("http://127.0.0.1:2/b", shadowOf(webView).lastLoadedUrl)

        // The next switch is refused within 5 s; then no link is left and the screen closes.
        shadowOf(activity).clickMenuItem(R.id.action_switch_path)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("切换通道的间隔必须大于5秒"))
        // Resetting the private lastSwitchTime to 0 by reflection skips the 5 s wait, so the field
        // name must match WebActivity's.
        activity.javaClass.getDeclaredField("lastSwitchTime").apply { isAccessible = true }.setLong(activity, 0L)
        shadowOf(activity).clickMenuItem(R.id.action_switch_path)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutNetworkItCloses() {
        // With the active network info set to null, the activity is expected to finish during
        // setup and show the toast below.
        val connectivity = MyApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(WebActivity::class.java, intentFor("http://127.0.0.1:1/a")).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("没有网络连接！退出中．．．", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aVideoLinkOpensTheWebVideoPlayer() {
        val activity = Robolectric.buildActivity(WebActivity::class.java, intentFor("http://127.0.0.1:1/a")).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The localhost .mp4 URL must be intercepted rather than loaded. The player is started
        // only after the dialog's positive button is clicked.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mainFrameRequest("http://localhost:1/video/film.mp4")))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerWebVideoActivity::class.java.name, started.component!!.className)
        assertEquals("http://localhost:1/video/film.mp4", started.getStringExtra("VideoUrl"))
        // Building the player from the started intent shows that the VideoUrl extra is enough to
        // keep it from finishing at once.
        val player = Robolectric.buildActivity(PlayerWebVideoActivity::class.java, started).setup().get()
        assertTrue(!player.isFinishing)
    }

    @Test
    fun sharesEveryPickedFileThroughTheFileProviderAndKeepsOtherScreensData() {
        resetFileProviderCache()
        val controller = Robolectric.buildActivity(WebActivity::class.java, intentFor("http://127.0.0.1:1/a")).setup()
        val activity = controller.get()
        // The files sit in szmj/其它分享资源 under external storage. The picker result names that folder
        // with a trailing separator, followed by the two file names.
        val folder = File(Environment.getExternalStorageDirectory(), "szmj/其它分享资源").apply { mkdirs() }
        File(folder, "a.txt").writeText("a")
        File(folder, "b.txt").writeText("b")
        val picked = picker.PickerResult(folder.path + File.separator, listOf("a.txt", "b.txt")).toIntent()

        // onActivityResult is not public, so reflection calls it with request code 6, RESULT_OK
        // and the picked-files intent.
        val onResult = WebActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        onResult.isAccessible = true
        onResult.invoke(activity, 6, android.app.Activity.RESULT_OK, picked)

        val chooser = shadowOf(activity).nextStartedActivity
        // The started intent is a chooser wrapping the real send intent, so the
        // ACTION_SEND_MULTIPLE intent is read from its EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(2, uris.size)
        assertTrue(uris.all { it.scheme == "content" })

        // A file in szmj_web is the web-version screen's cache, and it must survive WebActivity
        // being paused, stopped and destroyed.
        val kept = File(activity.cacheDir, "szmj_web/index.html").apply { parentFile!!.mkdirs(); writeText("x") }
        controller.pause().stop().destroy()
        assertTrue(kept.exists())
    }
}
