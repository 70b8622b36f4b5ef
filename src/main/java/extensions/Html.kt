/*
 * Converts an HTML string to styled Spanned text in legacy mode.
 */
package extensions

import android.text.Spanned
import androidx.core.text.HtmlCompat

fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
