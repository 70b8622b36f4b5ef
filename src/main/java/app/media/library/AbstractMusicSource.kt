package app.media.library

import android.support.v4.media.MediaMetadataCompat

/**
 * 节目来源。state：1 已建立、2 加载中、3 已就绪、4 出错；就绪或出错时通知 whenReady 的等待者。
 */
abstract class AbstractMusicSource : Iterable<MediaMetadataCompat> {
    private val onReady = mutableListOf<(Boolean) -> Unit>()

    var state: Int = 1
        set(value) {
            field = value
            if (value == 3 || value == 4) {
                synchronized(onReady) {
                    onReady.forEach { it(value == 3) }
                    onReady.clear()
                }
            }
        }

    abstract suspend fun load(path: String)

    /** 已就绪或出错时立即回调，否则等到那时 */
    fun whenReady(action: (Boolean) -> Unit) {
        synchronized(onReady) {
            if (state == 3 || state == 4) action(state == 3) else onReady += action
        }
    }
}
