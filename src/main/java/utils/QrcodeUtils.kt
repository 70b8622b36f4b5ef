/*
 * Draws QR codes with ZXing into image views and keeps one JPEG per cache name in app storage, so
 * a code is redrawn only when its file is stale, missing or unreadable, or a new one is forced.
 */
package utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.ImageView
import androidx.preference.PreferenceManager
import app.util.web.getPreferenceString
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.dravenex.szmj.MyApp
import org.s401.szmj.R
import java.io.File

object QrcodeUtils {
    private const val SIZE = 300

    /**
     * 把 content 画成二维码放进 imageView，存为 filesDir/qrcode/cacheName；已存的图未超过设置的
     * 二维码缓存时间（分钟）时直接用，除非 forceNew
     */
    fun showQrcode(content: String, forceNew: Boolean, imageView: ImageView, cacheName: String) {
        val file = File(MyApp.appContext.filesDir, "qrcode/$cacheName")
        // A missing or non-numeric setting falls back to the default string resource, which must
        // parse as a Long.
        val minutes = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)
            .getString(MyApp.appContext.getString(R.string.pref_key_qrcode_cache_time), null)
            ?.toLongOrNull() ?: getPreferenceString(R.string.pref_default_value_qrcode_cache_time).toLong()
        // lastModified is 0 for a missing file, which makes it stale; with 30 minutes a file must
        // be under 1,800,000 ms old.
        val fresh = System.currentTimeMillis() - file.lastModified() < minutes * 60_000
        val cached = if (!forceNew && file.exists() && fresh) BitmapFactory.decodeFile(file.path) else null
        imageView.setImageBitmap(cached ?: draw(content).also { bitmap ->
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        })
    }

    private fun draw(content: String): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE)
        // Index i is column i % SIZE and row i / SIZE, the row-by-row order createBitmap expects;
        // e.g. 301 is column 1, row 1.
        val pixels = IntArray(SIZE * SIZE) { if (matrix[it % SIZE, it / SIZE]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888)
    }
}
