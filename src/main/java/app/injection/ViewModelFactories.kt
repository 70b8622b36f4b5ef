package app.injection

import android.content.ComponentName
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.android.uamp.viewmodels.MediaItemFragmentViewModel
import com.example.android.uamp.viewmodels.NowPlayingFragmentViewModel
import com.example.android.uamp.viewmodels.OnLineAudioViewModel
import service.MusicService
import service.MusicServiceConnection

/** 在线收听各 ViewModel 的工厂；它们共用一个与 MusicService 的连接 */
object ViewModelFactories {
    @Volatile
    private var connection: MusicServiceConnection? = null

    private fun connection(context: Context) = connection ?: synchronized(this) {
        connection ?: MusicServiceConnection(context.applicationContext,
            ComponentName(context.applicationContext, MusicService::class.java)).also { connection = it }
    }

    private fun factory(create: () -> ViewModel) = object : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
    }

    fun onLineAudioFactory(context: Context): ViewModelProvider.Factory =
        OnLineAudioViewModel.Factory(connection(context))

    fun mediaItemFactory(context: Context, mediaId: String): ViewModelProvider.Factory =
        factory { MediaItemFragmentViewModel(mediaId, connection(context)) }

    fun nowPlayingFactory(context: Context): ViewModelProvider.Factory =
        factory { NowPlayingFragmentViewModel(context.applicationContext as android.app.Application, connection(context)) }
}
