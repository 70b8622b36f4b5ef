/*
 * Screen density helpers and the write-settings permission check; below Android 6.0 that
 * permission needs no runtime grant, so canWriteSettings returns true there.
 */
package utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue

object DensityUtil {
    /** 是否可以修改系统设置（调节屏幕亮度需要） */
    @JvmStatic
    fun canWriteSettings(activity: Activity): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity)

    @JvmStatic
    fun getDisplayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

    /**
     * E.g. 16 dp at density 2.0 gives 32 px.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
