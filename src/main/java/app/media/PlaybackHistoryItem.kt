/*
 * Records one played item by url, with a mutable progress value and a fixed position, and compares
 * and hashes by all six fields.
 */
package app.media

data class PlaybackHistoryItem(var id: Int = -1,
                               val title: String,
                               val subTitle: String = "",
                               val url: String,
                               var progress: Long = 0L,
                               val position: Long = 0L){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlaybackHistoryItem) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (subTitle != other.subTitle) return false
        if (url != other.url) return false
        // Because progress is part of equals and hashCode, updating it makes the item unequal to
        // its earlier copy and changes its hash.
        if (progress != other.progress) return false
        if (position != other.position) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + subTitle.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + progress.hashCode()
        result = 31 * result + position.hashCode()
        return result
    }

    override fun toString(): String {
        // The text leaves out progress, so items that differ only there print the same.
        return "id = $id, title = $title, subTitle = $subTitle, url = $url, position = $position"
    }


}
