package org.dravenex.szmj

import android.os.Looper
import androidx.preference.PreferenceManager
import app.bridge.PathManager
import download.event.SuccessDownloadEvent
import download.queue.DownloadQueue
import org.dravenex.szmj.notification.service.DownloadServiceWithRemoteView2
import org.robolectric.Robolectric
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

/** A copy of the stand-in site in [folder], its catalogue changed by [edit]. */
fun siteWithCatalogue(folder: File, edit: (String) -> String): File {
    File("stubs/site").copyRecursively(folder)
    File(folder, "9682e4ff7d490bf8c8a4ec46b6cff5a205671a49").apply { writeText(edit(readText())) }
    return folder
}

/** The system's part of downloading: the downloads the app asked for run in its service until [urls] have succeeded. */
fun runRequestedDownloads(vararg urls: String) {
    val service = Robolectric.buildService(DownloadServiceWithRemoteView2::class.java).create()
    generateSequence { shadowOf(MyApp.appContext as android.app.Application).nextStartedService }
        .filter { it.component?.className == DownloadServiceWithRemoteView2::class.java.name }
        .forEachIndexed { index, request -> service.withIntent(request).startCommand(0, index + 1) }
    idleUntil { urls.all { DownloadQueue.getTasks()[it] is SuccessDownloadEvent } }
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

/**
 * Robolectric has no media session service: a controller's commands end at an inert binder and the
 * session's metadata reaches no controller. As the system does, commands made through [session]'s
 * token go to its callback and its metadata to [controllers]; run this before any controller is
 * made from the token.
 */
fun routeSession(session: android.support.v4.media.session.MediaSessionCompat, controllers: () -> List<android.media.session.MediaController>) {
    val platform = session.mediaSession as android.media.session.MediaSession
    val callback = platform.javaClass.getDeclaredField("mCbStub").apply { isAccessible = true }.get(platform)
    fun relay(owner: Any, field: java.lang.reflect.Field, type: String, handle: (java.lang.reflect.Method, Array<Any?>) -> Any?) {
        val inert = field.apply { isAccessible = true }.get(owner)
        val binder = Class.forName(type)
        field.set(owner, java.lang.reflect.Proxy.newProxyInstance(binder.classLoader, arrayOf(binder)) { _, method, args ->
            val all = args ?: emptyArray()
            handle(method, all) ?: method.invoke(inert, *all)
        })
    }
    relay(platform.sessionToken, android.media.session.MediaSession.Token::class.java.getDeclaredField("mBinder"),
        "android.media.session.ISessionController") { method, args ->
        callback.javaClass.methods.find { it.name == "on" + method.name.replaceFirstChar(Char::uppercaseChar) && it.parameterCount == args.size + 2 }
            ?.invoke(callback, args[0], android.os.Process.myPid(), android.os.Process.myUid(), *args.drop(1).toTypedArray())
    }
    relay(platform, platform.javaClass.getDeclaredField("mBinder"), "android.media.session.ISession") { method, args ->
        if (method.name == "setMetadata") controllers().forEach { shadowOf(it).executeOnMetadataChanged(args[0] as android.media.MediaMetadata) }
        null
    }
}
