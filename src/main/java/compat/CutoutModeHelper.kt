package compat

import android.view.WindowManager
import androidx.annotation.RequiresApi

/** 刘海屏显示模式 */
object CutoutModeHelper {
    @RequiresApi(28)
    fun setCutoutMode(attributes: WindowManager.LayoutParams, mode: Int) {
        attributes.layoutInDisplayCutoutMode = mode
    }
}
