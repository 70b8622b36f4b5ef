/*
 * Reports whether the active network is connected, through the deprecated NetworkInfo API; having
 * no active network counts as unavailable.
 */
package utils

import android.content.Context
import android.net.ConnectivityManager
import org.dravenex.szmj.MyApp

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        val manager = MyApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
