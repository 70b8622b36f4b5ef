package org.dravenex.szmj

import android.content.Context
import androidx.multidex.MultiDexApplication
import org.s401.szmj.R
import app.storage.DatabaseHelper
import useragent.UserAgentHelper
import util.FormatStrings

class MyApp : MultiDexApplication() {
    private var label: String = ""
    private lateinit var userAgent: String

    override fun onCreate() {
        super.onCreate()
        // appContext and dbHandler are lateinit, so reading either before onCreate runs throws
        // UninitializedPropertyAccessException.
        appContext = applicationContext
        // Must follow the appContext assignment, because the helper is built from it.
        dbHandler = DatabaseHelper(appContext)
        userAgent = UserAgentHelper.getUserAgent(this, getString(R.string.app_name_en))
        FormatStrings.setup(this)
    }

    companion object Companion {
        private var debugMode: Boolean = false

        fun setDebugMode(debug: Boolean) {
            MyApp.debugMode = debug
        }

        val isDebugMode: Boolean
            get() = MyApp.debugMode

        lateinit var appContext: Context

        lateinit var dbHandler: DatabaseHelper
    }
}
