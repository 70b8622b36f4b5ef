/*
 * Builds the two ExoPlayer factories the player needs: a renderers factory whose extension
 * renderers are either preferred over the built-in ones or only enabled, and a media source
 * factory that reads through DefaultDataSource.
 */
package util

import android.content.Context
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource

/** 播放器的组件 */
object PlayerUtil {
    /**
     * Uses the application context, so the factory keeps no reference to an Activity.
     */
    @JvmStatic
    fun buildRenderersFactory(context: Context, preferExtensionRenderer: Boolean): RenderersFactory =
        DefaultRenderersFactory(context.applicationContext).setExtensionRendererMode(
            if (preferExtensionRenderer) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )

    @JvmStatic
    fun buildMediaSourceFactory(context: Context): MediaSource.Factory =
        DefaultMediaSourceFactory(DefaultDataSource.Factory(context))
}
