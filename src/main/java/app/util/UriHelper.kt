package app.util

import android.net.Uri

object UriHelper {
    fun parse(value: String?): Uri? = value?.let { Uri.parse(it) }
}
