package download.event

enum class IndexMode {
    INDEX_STANDARD
}
