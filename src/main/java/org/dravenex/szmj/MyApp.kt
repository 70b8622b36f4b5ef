/*
 * Sets up process-wide state at startup: onCreate stores the application context and a
 * DatabaseHelper built from it in companion fields, computes a user-agent string and initializes
 * Glide. The companion also keeps a download-service-started flag.
 */
package org.dravenex.szmj

import android.content.Context
import androidx.multidex.MultiDexApplication
import org.s401.szmj.R
import app.storage.DatabaseHelper
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.util.Util

class MyApp : MultiDexApplication() {
    private var label: String = ""
    private lateinit var userAgent: String

    override fun onCreate() {
        super.onCreate()
        // Must come before the DatabaseHelper line, which reads appContext; both lateinit fields
        // throw if read before onCreate runs.
        appContext = applicationContext
        dbHandler = DatabaseHelper(appContext)
        userAgent = Util.getUserAgent(this, getString(R.string.app_name_en))
        Glide.get(this)
    }

    companion object Companion {
        private var downloadServiceStarted: Boolean = false

        fun setDownloadServiceStarted(started: Boolean) {
            MyApp.downloadServiceStarted = started
        }

        val isDownloadServiceStarted: Boolean
            get() = MyApp.downloadServiceStarted

        lateinit var appContext: Context

        lateinit var dbHandler: DatabaseHelper
    }
}
