package org.dravenex.szmj

import android.os.Looper
import androidx.preference.PreferenceManager
import app.bridge.PathManager
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the main looper until [condition] holds (background work posts back to it), at most 20 s. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * FileProvider keeps its path roots in a static cache; each Robolectric test has other app folders,
 * so a test that shares files starts with an empty cache.
 */
fun resetFileProviderCache() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * The device state of a user who picked [folder] as the storage folder earlier, with a node file
 * listing [urls]; the channel list is read afresh.
 */
fun pickedStorageWithNodes(folder: File, vararg urls: String) {
    val tree = TestStorageProvider.install(folder)
    PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).edit().putString("TREE_ROOT", tree.toString()).commit()
    File(folder, "root/szmj/储存节点/节点.txt").apply { parentFile!!.mkdirs(); writeText(urls.joinToString("\n")) }
    PathManager.getInstance().sources.clear()
}
