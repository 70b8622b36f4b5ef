/*
 * Lazily builds one shared ChannelSelectionDb; double-checked locking on a volatile field means
 * concurrent first calls create only one.
 */
package app.channelselect

class ChannelSelectionDbHolder {
    companion object {
        @Volatile
        private var INSTANCE: ChannelSelectionDb? = null

        fun getInstance(): ChannelSelectionDb {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChannelSelectionDb().also { INSTANCE = it }
            }
        }
    }
}
