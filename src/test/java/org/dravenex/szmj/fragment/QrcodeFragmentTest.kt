/*
 * Tests the QR code dialog opened from the drawer. With a channel it must draw nine codes from the
 * channel's links, share a link when a code is tapped, open the link in WebActivity from a caption
 * button, and redraw the codes on refresh. Cached code images may only be reused while younger
 * than the cache-time setting, and without a channel the dialog must show an alert and close.
 * openFromTheDrawer waits until MainActivity's startup has either set a subtitle or reported 未找到,
 * then opens the dialog by its menu item and finds it by the tag qrcode. scanned decodes each
 * shown bitmap with ZXing, so the assertions compare links rather than pixels.
 */
package org.dravenex.szmj.fragment

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import androidx.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.dravenex.szmj.SiteServerProcess
import org.dravenex.szmj.activity.MainActivity
import org.dravenex.szmj.activity.WebActivity
import org.dravenex.szmj.idleUntil
import org.dravenex.szmj.pickedStorageWithNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QrcodeFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Path segment that the expected links of codes 1 to 8 carry right after server.url.
     */
    private val token = "8b09b4ce57519f8a0208d0abe4ccc24b0181e349"

    /** The dialog as the drawer opens it, once the app's start found its channel or none. */
    private fun openFromTheDrawer(): Pair<MainActivity, QrcodeFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val loading = MainActivity.getBinding(main).incAppBarMain.incContentMain.incLoading
        // Either outcome ends the wait, so the same helper serves the tests with a channel and the
        // one without.
        idleUntil { main.supportActionBar?.subtitle != null || loading.messageView.text.startsWith("未找到") }
        return main to openFromTheDrawer(main)
    }

    private fun openFromTheDrawer(main: MainActivity): QrcodeFragment {
        MainActivity.getBinding(main).navView.menu.performIdentifierAction(R.id.nav_qrcode, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentByTag("qrcode") as QrcodeFragment
    }

    /**
     * The nine image views in order, so index i holds code i+1.
     */
    private fun images(fragment: QrcodeFragment) = listOf(R.id.ivQc1, R.id.ivQc2, R.id.ivQc3, R.id.ivQc4, R.id.ivQc5,
        R.id.ivQc6, R.id.ivQc7, R.id.ivQc8, R.id.ivQc9).map { fragment.requireView().findViewById<ImageView>(it)!! }

    private fun refresh(fragment: QrcodeFragment) = fragment.requireView().findViewById<Button>(R.id.btnRefresh)!!

    /** The text of the QR code an image shows, as a scanner reads it. */
    private fun scanned(image: ImageView): String {
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun theDrawerShowsNineQrCodesOfTheChannelsLinksThatShareOpenAndRefresh() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.root, server.url)
            val (main, fragment) = openFromTheDrawer()
            // The test treats an enabled refresh button as the sign that all codes are drawn.
            idleUntil { refresh(fragment).isEnabled }

            val base = "${server.url}/$token/"
            val links = images(fragment).map(::scanned)
            assertEquals(listOf(base + "cf74f0dbd1a7b4777d1ad45b7000c03808", base + "388986793d68c2fb10018fc1b5",
                base + "43ec2bd0ba02f0db249d0cba07014d4ed4", base + "b30fb0507cbe171d1740056b67015ab847",
                base + "8452de8771e054f588062c8b1f015fe308"), links.take(5))
            // Code 6 ends in a query of three word characters that varies, so it is matched by
            // pattern, and links[5] serves as the failure message.
            assertTrue(links[5], links[5].matches(Regex(Regex.escape(base + "8582fee0a6fdbd7c4e9ad4d1590493cdf6") + "\\?\\w{3}")))
            assertEquals(listOf(base + "2b86c1ec8a712672369ed1ea0a97ec165d0aad93080462f124", base + "YqBi.mpeg",
                "${server.url}/abcd1234"), links.drop(6))

            // A tap on a code shares its link; its caption button opens the link in WebActivity.
            images(fragment)[0].performClick()
            // The share intent is wrapped in a chooser and read from its EXTRA_INTENT. Its text
            // must end with the link, and anything may come before it.
            val share = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(links[0]))
            fragment.requireView().findViewById<Button>(R.id.btnQcInfo1)!!.performClick()
            val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(main).nextStartedActivity).create().get()
            assertEquals(links[0], shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

            val before = images(fragment).map { it.drawable }
            refresh(fragment).performClick()
            // The button is disabled right after the tap and is enabled again only once the redraw
            // ends after looper time advances.
            assertFalse(refresh(fragment).isEnabled)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            idleUntil { refresh(fragment).isEnabled }
            assertTrue(refresh(fragment).isEnabled)
            // New drawable objects on all nine images show they were redrawn, while codes 1 to 5
            // must still scan as the same links.
            images(fragment).zip(before).forEach { (image, old) -> assertNotSame(old, image.drawable) }
            assertEquals(links.take(5), images(fragment).take(5).map(::scanned))
        }
    }

    @Test
    fun aCachedCodeIsShownOnlyWhileYoungerThanTheSetting() {
        SiteServerProcess(File("stubs/site")).use { server ->
            pickedStorageWithNodes(folder.root, server.url)
            val (main, first) = openFromTheDrawer()
            idleUntil { refresh(first).isEnabled }
            val links = images(first).map(::scanned)
            first.dismiss()

            // Codes are kept 30 minutes; codes 1 and 3 were cached with code 2's image 45 and 15 minutes ago.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.pref_key_qrcode_cache_time), "30").commit()
            val cache = File(main.filesDir, "qrcode")
            // The setting is committed synchronously as 30, so the second open reads it. Code 1's
            // copy, 45 minutes old, is older than 30 and is regenerated to show link 1. Code 3's
            // copy, 15 minutes old, is kept and shows link 2.
            mapOf(1 to 45, 3 to 15).forEach { (code, minutes) ->
                File(cache, "qr-2.jpg").copyTo(File(cache, "qr-$code.jpg"), overwrite = true)
                    .setLastModified(System.currentTimeMillis() - minutes * 60_000L)
            }
            val second = openFromTheDrawer(main)
            idleUntil { refresh(second).isEnabled }
            assertEquals(listOf(links[0], links[1], links[1]), images(second).take(3).map(::scanned))
        }
    }

    @Test
    fun withoutAChannelItShowsTheAlertAndCloses() {
        // No node URLs are given, so startup finds no channel.
        pickedStorageWithNodes(folder.root)
        val (_, fragment) = openFromTheDrawer()
        // Other dialogs may also be shown, so the last shown AlertDialog is the one taken.
        idleUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog } }
        val alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertEquals("暂未找到合适二维码的通道，请过几分钟左右再尝试。", alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the positive button and an idle looper, the fragment must no longer be added.
        assertFalse(fragment.isAdded)
    }
}
