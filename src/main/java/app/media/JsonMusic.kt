/*
 * Describes one music track as plain mutable fields, and its factory builds a single-track entry
 * from an album name, title, source, drawable name and optional duration.
 */
package app.media

import org.dravenex.szmj.MyApp

data class JsonMusic( var id: String = "", //media id
                      var title: String= "", //media title
                      var album: String= "", //album name
                      var artist: String= "", //artist name
                      var genre: String = "", // music's genre
                      var source: String= "", //media source
                      var image: String= "", //image uri
                      var trackNumber: Long = 0L, //current track number
                      var totalTrackCount: Long = 0L, //total track count
                      var duration: Long = -1L,
                      var site: String = "") {

    companion object FACTORY{
        fun create(album: String, title: String, source:String, image: String, duration: Long?): JsonMusic{
            val music = JsonMusic()
            // Id and title both join album and title with a space, so album "Rain" and title
            // "Night" give "Rain Night".
            music.id = "$album $title"
            music.title = "$album $title"
            music.album = ""
            music.artist = ""
            // The album name goes into genre, while album and artist stay empty.
            music.genre = album
            music.source = source
            // Reads the package name from MyApp.appContext at call time to build an
            // android.resource URI.
            music.image = "android.resource://${MyApp.appContext.packageName}/drawable/$image"
            music.trackNumber = 1L
            music.totalTrackCount = 1L
            // A null duration falls back to -1, the field's default.
            music.duration = duration ?: -1L
            music.site = ""
            return music
        }
    }//end of companion object
}
