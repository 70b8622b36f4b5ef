/*
 * Stand-in for the file picker library's screen: lists one folder and returns the checked names
 * with the folder as prefix (read back by picker.PickerResult).
 */
package filepicker

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import java.io.File

class FilePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = File(intent.getStringExtra(EXTRA_ROOT) ?: "/")
        val names = (root.listFiles() ?: emptyArray())
            .filter { intent.getBooleanExtra(EXTRA_HIDDEN, false) || !it.isHidden }
            .filter { if (it.isDirectory) intent.getBooleanExtra(EXTRA_DIRS, true) else intent.getBooleanExtra(EXTRA_FILES, true) }
            .map { it.name }.sorted()
        title = root.name
        val list = ListView(this).apply {
            choiceMode = if (intent.getBooleanExtra(EXTRA_MULTI, false)) ListView.CHOICE_MODE_MULTIPLE else ListView.CHOICE_MODE_SINGLE
            adapter = ArrayAdapter(this@FilePickerActivity, android.R.layout.simple_list_item_multiple_choice, names)
        }
        val ok = Button(this).apply {
            text = "确定"
            setOnClickListener {
                val checked = names.filterIndexed { i, _ -> list.isItemChecked(i) }
                setResult(RESULT_OK, picker.PickerResult(root.path + File.separator, checked).toIntent())
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(ok)
        })
    }

    companion object {
        const val EXTRA_ROOT = "filepicker.ROOT"
        const val EXTRA_MULTI = "filepicker.MULTI"
        const val EXTRA_FILES = "filepicker.FILES"
        const val EXTRA_DIRS = "filepicker.DIRS"
        const val EXTRA_HIDDEN = "filepicker.HIDDEN"
    }
}
