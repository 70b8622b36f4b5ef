/*
 * Builds a confirmation AlertDialog from the ID array in its arguments. The positive button
 * deletes those rows through MyApp.dbHandler and reports the same IDs to the listener only when
 * deletion returns true; otherwise a toast is shown.
 */
package org.dravenex.szmj.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.storage.DatabaseHelper
import app.util.ui.showToast
import org.dravenex.szmj.MyApp

/** 确认后从数据库删除所选书签，再通知列表 */
class DeleteBookmarksDialog : DialogFragment() {
    interface OnDeleteListener {
        fun onBookmarksDeleted(bookmarkIDs: IntArray)
    }

    /**
     * Held only in memory, so after the dialog is recreated it stays null until setListener is
     * called again, and a successful delete then notifies no one.
     */
    private var listener: OnDeleteListener? = null

    fun setListener(listener: OnDeleteListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without the argument an empty array is used, so the message shows 0 and delete is called
        // with no IDs.
        val ids = requireArguments().getIntArray(ARG_IDS) ?: IntArray(0)
        return AlertDialog.Builder(requireContext())
            .setMessage("确定要删除选中的${ids.size}个书签吗？")
            .setPositiveButton("删除") { _, _ ->
                if (MyApp.dbHandler.deleteByIds(DatabaseHelper.TableType.BOOKMARK, ids)) {
                    listener?.onBookmarksDeleted(ids)
                } else {
                    requireContext().showToast("删除书签失败！")
                }
            }
            .setNegativeButton("取消", null)
            .create()
    }

    companion object {
        private const val ARG_IDS = "bookmarkIDs"

        fun newInstance(bookmarkIDs: IntArray) = DeleteBookmarksDialog().apply {
            arguments = Bundle().apply { putIntArray(ARG_IDS, bookmarkIDs) }
        }
    }
}
