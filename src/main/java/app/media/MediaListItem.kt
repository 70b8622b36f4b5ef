/*
 * Describes one row of a media list, tagged with a VIEW_HOLDER_TYPE plus keyword, titles, url and
 * image, and compares and hashes items by all six fields.
 */
package app.media

import app.viewtype.VIEW_HOLDER_TYPE

data class MediaListItem(val type: VIEW_HOLDER_TYPE, val keyWord: String = "", val title: String = "",
                         val subTitle: String = "", val url: String = "", val image: String = ""){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaListItem) return false

        if (type != other.type) return false
        if (keyWord != other.keyWord) return false
        if (title != other.title) return false
        if (subTitle != other.subTitle) return false
        if (url != other.url) return false
        if (image != other.image) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the fields in declaration order with the factor 31, the same fields equals checks,
        // so equal items always hash alike.
        var result = type.hashCode()
        result = 31 * result + keyWord.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + subTitle.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + image.hashCode()
        return result
    }

    override fun toString(): String {
        // The text starts with the label BeanMediaListItem and shows the type by its enum name.
        return "BeanMediaListItem: type = ${type.name}, keyword = $keyWord, title = $title, subTitle = $subTitle, url = $url, image = $image"
    }

}
