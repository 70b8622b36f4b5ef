package app.util

import android.support.v4.media.MediaMetadataCompat
import app.media.JsonMusic

/** 由目录中的一项填写媒体元数据 */
object MediaMetaHelper {
    fun fill(builder: MediaMetadataCompat.Builder, json: JsonMusic): MediaMetadataCompat.Builder = builder
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, json.id)
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, json.title)
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, json.artist)
        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, json.album)
        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, json.genre)
        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, json.duration)
        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, json.source)
        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, json.image)
        .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, json.trackNumber)
        .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, json.totalTrackCount)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, json.title)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, json.artist)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, json.album)
}
