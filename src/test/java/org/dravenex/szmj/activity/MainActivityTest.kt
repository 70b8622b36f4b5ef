package org.dravenex.szmj.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import app.bridge.PathManager
import app.util.file.SafFileOps
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.TestStorageProvider
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.pickedStorageWithNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import android.Manifest
import android.os.Build
import android.os.Environment
import app.util.file.FileFacade
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var tree: android.net.Uri

    @Before
    fun setUp() {
        tree = TestStorageProvider.install(folder.root)
        PathManager.getInstance().sources.clear()
    }



    @Test
    fun loadsTheHomePageOfTheChannelAndTheCatalogue() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.root, "http://127.0.0.1:${SiteServerProcess.freePort()}", server.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val content = MainActivity.getBinding(activity).incAppBarMain.incContentMain
            idleUntil { shadowOf(content.webView).lastLoadedUrl != null && activity.supportActionBar!!.subtitle != null }

            assertEquals(server.url, shadowOf(content.webView).lastLoadedUrl)
            assertEquals(View.GONE, content.incLoading.root.visibility)
            assertEquals("目录已更新", activity.supportActionBar!!.subtitle)
        }
    }

    @Test
    fun aPageVideoGoesFullscreenOnlyWhileTheSettingAllowsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = MainActivity.getBinding(activity).incAppBarMain.incContentMain
        val client = shadowOf(content.webView).webChromeClient as MainActivityWebChromeClient
        var hidden = 0
        val callback = android.webkit.WebChromeClient.CustomViewCallback { hidden++ }
        client.onShowCustomView(View(activity), callback)
        assertTrue(client.isVideoFullscreen)
        client.onHideCustomView()

        // 网页视频可全屏播放 turned off in the settings: the video stays in the page.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(org.s401.szmj.R.string.pref_key_cbp_enable_fullscreen_video_in_web_ui), false).commit()
        app.mivitec.WebPreferences.reload()
        client.onShowCustomView(View(activity), callback)
        assertFalse(client.isVideoFullscreen)
        assertEquals(2, hidden)
        assertEquals(View.VISIBLE, content.nonVideoLayout.visibility)
    }

    @Test
    fun withoutAWorkingChannelItShowsItsMessage() {
        pickedStorageWithNodes(folder.root, "http://127.0.0.1:${SiteServerProcess.freePort()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val loading = MainActivity.getBinding(activity).incAppBarMain.incContentMain.incLoading
        idleUntil { loading.messageView.text.startsWith("未找到") }

        assertEquals("未找到可用的通道，请稍后再试。", loading.messageView.text.toString())
        assertTrue(loading.root.isShown)
    }

    @Test
    fun aDownloadFirstAsksForTheStorageFolderOnAndroid10AndLater() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var granted = false
        activity.checkThenTryToDo(actionOnGrantedPerm = { granted = true })

        // The explanation, then the system folder picker.
        ShadowDialog.getLatestDialog().let { (it as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(granted)
        assertTrue(SafFileOps.isTreeRootValid())
        assertTrue(File(folder.root, "root/szmj/短信插入内容.txt").isFile)
    }

    // Native graphics gives this test a sandbox of its own, so FileFacade first starts here, on
    // the Android 9 set below.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDownloadFirstAsksForTheStoragePermissionBeforeAndroid10() {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            assertFalse(FileFacade.isScopedStorage())
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            var granted = false
            activity.checkThenTryToDo(actionOnGrantedPerm = { granted = true })

            ShadowDialog.getLatestDialog().let { (it as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick() }
            shadowOf(Looper.getMainLooper()).idle()
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

            shadowOf(activity.application).grantPermissions(*permissions)
            activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, permissions, intArrayOf(0, 0))
            assertTrue(granted)
            assertTrue(File(Environment.getExternalStorageDirectory(), "szmj/短信插入内容.txt").isFile)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
