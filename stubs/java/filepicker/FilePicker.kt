/*
 * Stand-in for the file picker library the code names (not served here): only the members WebActivity
 * calls. It starts FilePickerActivity, which lists a folder and returns the checked names.
 */
package filepicker

import android.app.Activity
import android.content.Intent

class FilePicker {
    enum class Type { FILES }

    var isMultiSelect = false
    var isSelectFolder = false
    var isShowHidden = false
    var fileType = Type.FILES
    private var showFiles = true
    private var showDirs = true
    private var rootPath = "/"

    fun setShowFiles(show: Boolean) {
        showFiles = show
    }

    fun setShowDirs(show: Boolean) {
        showDirs = show
    }

    fun setRootPath(path: String) {
        rootPath = path
    }

    fun show(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(
            Intent(activity, FilePickerActivity::class.java)
                .putExtra(FilePickerActivity.EXTRA_ROOT, rootPath)
                .putExtra(FilePickerActivity.EXTRA_MULTI, isMultiSelect)
                .putExtra(FilePickerActivity.EXTRA_FILES, showFiles)
                .putExtra(FilePickerActivity.EXTRA_DIRS, showDirs && isSelectFolder)
                .putExtra(FilePickerActivity.EXTRA_HIDDEN, isShowHidden),
            requestCode
        )
    }
}
