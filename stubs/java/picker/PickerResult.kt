/*
 * Stand-in for the file picker library's result: the folder (prefix) and the picked names.
 */
package picker

import android.content.Intent

class PickerResult(val prefix: String, val names: List<String>) {
    fun toIntent(): Intent = Intent().putExtra(EXTRA_PREFIX, prefix).putStringArrayListExtra(EXTRA_NAMES, ArrayList(names))

    companion object {
        private const val EXTRA_PREFIX = "picker.PREFIX"
        private const val EXTRA_NAMES = "picker.NAMES"

        fun parse(data: Intent): PickerResult? {
            val prefix = data.getStringExtra(EXTRA_PREFIX) ?: return null
            return PickerResult(prefix, data.getStringArrayListExtra(EXTRA_NAMES) ?: arrayListOf())
        }
    }
}
