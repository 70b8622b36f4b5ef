/*
 * Pairs a url with a version number. Equality and hashing use both, so changing the mutable url
 * alters the hash of a stored instance.
 */
package app.bridge

data class PathVersion(
    var url: String,
    val version: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PathVersion) return false

        if (url != other.url) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + version
        return result
    }

    override fun toString(): String {
        return "PathAndV(url=$url, V=$version)"
    }
}
