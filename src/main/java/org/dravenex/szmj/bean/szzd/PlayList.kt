package org.dravenex.szmj.bean.szzd

import androidx.annotation.Keep
import java.util.Locale

@Keep
data class PlayList(
        var name: String,
        val url: String) {
    override fun toString(): String =
            "name = $name, url = $url"

    companion object {
        // Upper-cases the name, optionally tags it as a live stream,
        // and cuts it to start at "LIVE" when that occurs.
        fun normalizeTitle(name: String, isLive: Boolean): String =
                name.uppercase(Locale.getDefault()).run {
                    var n = if (isLive) "${this}[网络直播]" else this
                    // The name is already upper-cased, so "my live" becomes "LIVE". The appended
                    // tag stays because it sits after the cut point.
                    n.indexOf("LIVE", 0, false).let {
                        if (it != -1) n.substring(it) else n
                    }
                }
    }
}
