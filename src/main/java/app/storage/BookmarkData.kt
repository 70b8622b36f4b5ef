/*
 * Wraps one Bookmark so DatabaseHelper.insert stores it in the bookmark table.
 */
package app.storage

import app.media.Bookmark

data class BookmarkData(val bookmark: Bookmark): TableData()
