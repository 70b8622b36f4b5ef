package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.TestStorageProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of the start (README): the stand-in site server, the device's storage with the
 * folder the user picked and a node file pointing at that server, then the manifest's launcher
 * activity under Robolectric with the app's own Application. It prints what the screen shows and
 * writes target/start-screen.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val storage = File("target/start/storage").apply { deleteRecursively(); mkdirs() }
        SiteServerProcess(File("stubs/site")).use { server ->
            val tree = TestStorageProvider.install(storage)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TREE_ROOT", tree.toString()).commit()
            // The web video player refuses 127.0.0.1 links, so the node file names the server by host name.
            val channel = server.url.replace("127.0.0.1", "localhost")
            File(storage, "root/${app.getString(app.applicationInfo.labelRes)}/储存节点/节点.txt")
                .apply { parentFile!!.mkdirs(); writeText(channel + "\n") }
            println("Stand-in site server: $channel")

            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, launch).setup().get()
            val root = activity.window.decorView

            // Let the main looper run until the screen has settled: a page requested and the texts
            // unchanged for three seconds (at most thirty seconds in all).
            var last = emptyList<String>()
            var stableSince = System.currentTimeMillis()
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                val texts = texts(root)
                if (texts != last) {
                    last = texts
                    stableSince = System.currentTimeMillis()
                } else if (System.currentTimeMillis() - stableSince > 3_000 && webViews(root).any { shadowOf(it).lastLoadedUrl != null }) {
                    break
                }
                Thread.sleep(100)
            }

            println("Screen of ${launcher.name}:")
            last.forEach { println("  text: $it") }
            webViews(root).forEach { println("  WebView loaded: ${shadowOf(it).lastLoadedUrl}") }

            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Window picture: target/start-screen.png")
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
