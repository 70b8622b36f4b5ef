/*
 * Holds one saved page reference with title, category, description and creation time, but identity
 * rests on the numeric id alone, so no other field affects equality or hashing.
 */
package app.media

import java.util.Date

data class Bookmark(
        var id: Int = -1,
        val pageID: String = "",
        val title: String = "",
        val category: Int = 0,
        val description: String = "",
        val createdDate: Date = Date() ){
    // Bookmarks are equal when their ids match
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other === this) return true
        if (other !is Bookmark) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        // The hash is the id itself, so set id before putting a bookmark into a hash-based
        // collection.
        return id
    }

    override fun toString(): String {
        return "Bookmark(id=$id, pageID=$pageID, title=$title, category=$category, description=$description, createdDate=$createdDate)"
    }

}
