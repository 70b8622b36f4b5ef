/*
 * Opens the system page where the user lets this app change system settings, with the app named by
 * a "package:" URI.
 */
package utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object SystemSettingsHelper {
    /** 打开本程序“修改系统设置”权限的系统页面 */
    fun openWriteSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName)))
    }
}
