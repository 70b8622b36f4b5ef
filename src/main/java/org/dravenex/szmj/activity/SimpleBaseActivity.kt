/*
 * Base activity that passes its base context and its Resources through FontScaleWrapper, so
 * subclasses get scaled fonts. It keeps the unwrapped base context in attachedContext.
 */
package org.dravenex.szmj.activity

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.appcompat.app.AppCompatActivity
import app.util2.FontScaleWrapper

/**
 * 一般用于SettingsActivity
 */
open class SimpleBaseActivity: AppCompatActivity() {
    var attachedContext: Context? = null
        private set

    override fun attachBaseContext(baseContext: Context?) {
        // The context is stored as passed in, before wrapping, so callers can still reach the
        // unscaled one.
        attachedContext = baseContext
        val context = FontScaleWrapper.createScaledContext(baseContext)
        super.attachBaseContext(context)
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        return FontScaleWrapper.getScaledResources(this, resources)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // 字体缩放变化时重新获取缩放后的Resources
        if (newConfig.fontScale != 1.0f) {
            resources
        }
        super.onConfigurationChanged(newConfig)
    }
}
