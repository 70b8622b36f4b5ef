/*
 * Wraps one playback history item so insert stores it in the video table.
 */
package app.storage

import app.media.PlaybackHistoryItem

data class PlaybackVideoData(val playback: PlaybackHistoryItem): TableData()
