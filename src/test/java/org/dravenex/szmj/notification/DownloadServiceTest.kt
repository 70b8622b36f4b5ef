/*
 * Robolectric tests that drive the app's download paths end to end against a local site server.
 * setUp starts the server, points the picked storage at a temporary folder with the server's URL,
 * clears the download queue and the file provider cache, then opens MainActivity and waits for its
 * WebView to load a page. Each test starts a download from the screen, runRequestedService runs
 * the download service the screen asked for, and the test waits on the queue entry keyed by the
 * URL or on the saved file. tearDown closes the server after each test.
 */
package org.dravenex.szmj.notification

import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import download.event.FailureDownloadEvent
import download.event.FileInfo
import download.event.SuccessDownloadEvent
import download.queue.DownloadQueue
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.activity.MainActivity
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.notification.service.DownloadServiceWithRemoteView2
import org.dravenex.szmj.pickedStorageWithNodes
import org.dravenex.szmj.resetFileProviderCache
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.s401.szmj.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    /**
     * The annotation goes on the getter so JUnit finds the rule; its folder is the storage root
     * that saved files land under.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: SiteServerProcess
    private lateinit var main: MainActivity
    private val source = File("stubs/site/files/notes.txt")
    /**
     * A getter rather than a stored value, because folder.root only exists once the rule has
     * created the folder, after this class is built.
     */
    private val saved get() = File(folder.root, "root/szmj/其它分享资源/notes.txt")

    @Before
    fun setUp() {
        server = SiteServerProcess(File("stubs/site"))
        pickedStorageWithNodes(folder.root, server.url)
        // The queue is reached through the class and so outlives a single test; clearing it keeps
        // an earlier test's entry from meeting a wait at once.
        DownloadQueue.getTasks().clear()
        resetFileProviderCache()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the WebView has been asked to load a URL, so the page's listeners are in
        // place.
        idleUntil { shadowOf(webView()).lastLoadedUrl != null }
    }

    @After
    fun tearDown() = server.close()

    private fun webView() = main.findViewById<WebView>(R.id.webView)

    /** Runs the service the screen asked for (Robolectric only records the request). */
    private fun runRequestedService() {
        // nextStartedService removes the recorded request, so each call reads a new one.
        val intent = shadowOf(MyApp.appContext as android.app.Application).nextStartedService
        assertEquals(DownloadServiceWithRemoteView2::class.java.name, intent.component!!.className)
        // Starts the service by hand with flags 0 and start id 1.
        Robolectric.buildService(DownloadServiceWithRemoteView2::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun aLinkOfThePageDownloadsToTheDownloadFolder() {
        val url = "${server.url}/files/notes.txt"
        // Empty user agent and content disposition; the length passed is the real file's size.
        shadowOf(webView()).downloadListener.onDownloadStart(url, "", "", "text/plain", source.length())
        runRequestedService()
        idleUntil { DownloadQueue.getTasks()[url] is SuccessDownloadEvent }

        assertTrue(DownloadQueue.getTasks()[url] is SuccessDownloadEvent)
        assertArrayEquals(source.readBytes(), saved.readBytes())
    }

    @Test
    fun aResumedDownloadAppendsTheRestWithARangeRequest() {
        val url = "${server.url}/files/notes.txt"
        saved.parentFile!!.mkdirs()
        // Leaves only the first 1000 bytes on disk, so the resume must fetch the rest from byte
        // 1000 onward.
        saved.writeBytes(source.readBytes().copyOf(1_000))
        // The relative path under the storage root matches where saved points.
        val partial = FileInfo(url, "szmj/其它分享资源/notes.txt")
        // Asking for a file the server lacks gets the service started; that request ends in the
        // 404 failure checked below.
        main.setDownloadInfo(FileInfo("${server.url}/files/missing.txt"))
        runRequestedService()

        // The notification's resume action, as the service's PendingIntent sends it.
        MyApp.appContext.sendBroadcast(Intent("Notification_Broadcast_Action")
            .putExtra("Param_Extra_Command_Id", 257).putExtra("Param_Extra_Parcelable", partial))
        // The file reaches the source's length only after the remaining bytes are appended.
        idleUntil { saved.length() == source.length() }
        assertArrayEquals(source.readBytes(), saved.readBytes())

        // The missing file of the first request failed with its reason.
        val failure = DownloadQueue.getTasks()["${server.url}/files/missing.txt"] as FailureDownloadEvent
        // The stub server answers 404 for a path with no regular file, and that code shows up in
        // the failure text.
        assertEquals("Http错误码: 404", failure.errorInfo)
    }

    @Test
    fun theUpdateOfferDownloadsTheApkAndOpensTheInstaller() {
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        runRequestedService()

        var install: Intent? = null
        // The started activity is kept from inside the wait because nextStartedActivity removes it
        // when read.
        idleUntil { shadowOf(main).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The installer is handed a content URI rather than a file path.
        assertEquals("content", install!!.data!!.scheme)
        // The file downloaded into the cache must begin with the text the stub site serves there.
        assertTrue(File(main.cacheDir, "szmj_app/szmj.apk").readText().startsWith("stand-in APK"))
    }
}
