package app.util.ui

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** 提示（Toast） */
fun Context.showToast(message: String, longDuration: Boolean = false) {
    Toast.makeText(this, message, if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

/** 确认对话框：确定执行 onPositive，取消执行 onNegative */
fun Activity.showDialog(
    message: String,
    btnPositive: String = "确定",
    onPositive: () -> Unit = {},
    btnNegative: String = "取消",
    onNegative: () -> Unit = {}
) {
    AlertDialog.Builder(this)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(btnPositive) { _, _ -> onPositive() }
        .setNegativeButton(btnNegative) { _, _ -> onNegative() }
        .show()
}

fun Activity.showDialogByRes(@StringRes messageId: Int, @StringRes btnPositiveId: Int, onPositive: () -> Unit = {}) {
    showDialog(message = getString(messageId), btnPositive = getString(btnPositiveId), onPositive = onPositive)
}

/** 较长时间显示的状态消息 */
fun Context.showStatus(message: String, touchable: Boolean = false, tipButtonVisible: Boolean = false) {
    showToast(message, true)
}

/** 三个按钮的选择对话框 */
fun Activity.showConfirmDialog(
    title: String, message: String,
    btnPositive: String, onPositive: () -> Unit,
    btnNegative: String, onNegative: () -> Unit,
    btnNeutral: String, onNeutral: () -> Unit
) {
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
        .setPositiveButton(btnPositive) { _, _ -> onPositive() }
        .setNegativeButton(btnNegative) { _, _ -> onNegative() }
        .setNeutralButton(btnNeutral) { _, _ -> onNeutral() }
        .show()
}

/** 只有一个按钮的告知对话框 */
fun Activity.showNoticeDialog(message: String, btnPositive: String = "确定", onPositive: () -> Unit = {}) {
    AlertDialog.Builder(this).setMessage(message).setCancelable(false)
        .setPositiveButton(btnPositive) { _, _ -> onPositive() }.show()
}
