/*
 * Wraps one playback history item so insert stores it in the audio table.
 */
package app.storage

import app.media.PlaybackHistoryItem

data class PlaybackAudioData(val playback: PlaybackHistoryItem): TableData()
