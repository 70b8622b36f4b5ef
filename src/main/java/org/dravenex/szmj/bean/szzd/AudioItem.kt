/*
 * Holds one audio entry's name and url, with a nullable duration that defaults to -1.
 */
package org.dravenex.szmj.bean.szzd

import androidx.annotation.Keep

@Keep
data class AudioItem(
        val name: String,
        val url: String,
        val duration: Long? = -1
) {
    override fun toString(): String =
            "name = $name, url = $url, duration = $duration"
}
