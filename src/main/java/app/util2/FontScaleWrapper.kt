package app.util2

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

/** 界面字体不随系统字体大小缩放：固定 fontScale 为 1 */
object FontScaleWrapper {
    fun createScaledContext(base: Context?): Context? {
        if (base == null || base.resources.configuration.fontScale == 1.0f) return base
        val config = Configuration(base.resources.configuration)
        config.fontScale = 1.0f
        return base.createConfigurationContext(config)
    }

    @Suppress("DEPRECATION")
    fun getScaledResources(context: Context, resources: Resources): Resources {
        if (resources.configuration.fontScale != 1.0f) {
            val config = Configuration(resources.configuration)
            config.fontScale = 1.0f
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        return resources
    }
}
