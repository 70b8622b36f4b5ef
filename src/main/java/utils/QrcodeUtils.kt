package utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.dravenex.szmj.MyApp
import java.io.File

object QrcodeUtils {
    private const val SIZE = 300

    /** 把 content 画成二维码放进 imageView，存为 filesDir/qrcode/cacheName；已存的图直接用，除非 forceNew */
    fun showQrcode(content: String, forceNew: Boolean, imageView: ImageView, cacheName: String) {
        val file = File(MyApp.appContext.filesDir, "qrcode/$cacheName")
        val cached = if (!forceNew && file.exists()) BitmapFactory.decodeFile(file.path) else null
        imageView.setImageBitmap(cached ?: draw(content).also { bitmap ->
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        })
    }

    private fun draw(content: String): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE)
        val pixels = IntArray(SIZE * SIZE) { if (matrix[it % SIZE, it / SIZE]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888)
    }
}
