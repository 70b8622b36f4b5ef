/*
 * Small helpers for download notifications: file names from local paths and from URLs, a progress
 * percentage, a check that notifications are enabled, and drawing a drawable resource into a
 * bitmap through the application context held by MyApp.
 */
package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.dravenex.szmj.MyApp
import java.io.File
import java.util.Locale

/** 下载通知用的小工具 */
object AppUtil {
    /**
     * Keeps only the last path component, e.g. "/a/b.mp3" gives "b.mp3".
     */
    fun displayNameOf(filePath: String): String = File(filePath).name

    /** 把图片资源画成通知可用的 Bitmap */
    fun drawableOf(@DrawableRes resId: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(MyApp.appContext, resId) ?: return null
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sides below 1, so
        // each side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(
            maxOf(drawable.intrinsicWidth, 1), maxOf(drawable.intrinsicHeight, 1), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun isNotifiable(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** 例如 512 / 1024 得 "50.0%" */
    fun formatProgressText(loaded: Long, total: Long): String =
        String.format(Locale.getDefault(), "%.1f%%", loaded * 100.0 / total)

    /** 下载地址中的文件名 */
    fun fileNameOfUrl(url: String): String = Uri.parse(url).lastPathSegment ?: ""

    /** 地址中没有文件名时用 "download" */
    fun fileNameOrDefault(url: String): String = fileNameOfUrl(url).ifEmpty { "download" }
}
