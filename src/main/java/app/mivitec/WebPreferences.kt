/*
 * Caches web-related boolean settings from the default SharedPreferences in a process-wide object,
 * so callers read plain fields instead of preferences. load reads each key, named by a string
 * resource, and falls back to a resource default through getPreferenceBoolean; reload simply runs
 * load again. Until load runs, every field keeps the initial value written here.
 */
package app.mivitec

import androidx.preference.PreferenceManager

import app.util.web.getPreferenceBoolean

import org.s401.szmj.R
import org.dravenex.szmj.MyApp

object WebPreferences {
    var initialized = true
        private set

    var autoUpdate = false
        private set

    var enhancedCheckingMethod = false
        private set

    var enhancedRequestMethod = false
        private set

    var pullRefreshInWebUi = false
        private set

    var fullscreenVideoInWebUi = false
        private set

    /**
     * Unlike the other fields, this one has a public setter, so a caller's change lasts only until
     * the next load or reload overwrites it.
     */
    var requestPermissionToSetSystemSettings = true

    /**
     * Each field is read afresh; a stored value wins, and the resource default applies only when
     * the key is absent. The fields are assigned one after another, so a reader on another thread
     * can see some new values next to old ones.
     */
    fun load() {
        initialized = true
        autoUpdate = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getBoolean(
            MyApp.appContext.getString(R.string.pref_key_cbp_auto_update),
            getPreferenceBoolean(R.string.pref_default_value_cbp_auto_update)
        )
        enhancedCheckingMethod = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getBoolean(
            MyApp.appContext.getString(R.string.pref_key_cbp_enhanced_checking_method),
            getPreferenceBoolean(R.string.pref_default_value_cbp_enhanced_checking_method)
        )
        enhancedRequestMethod = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getBoolean(
            MyApp.appContext.getString(R.string.pref_key_cbp_enhanced_request_method),
            getPreferenceBoolean(R.string.pref_default_value_cbp_enhanced_request_method)
        )
        pullRefreshInWebUi = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getBoolean(
            MyApp.appContext.getString(R.string.pref_key_cbp_enable_pull_refresh_in_web_ui),
            getPreferenceBoolean(R.string.pref_default_value_cbp_enable_pull_refresh_in_web_ui)
        )
        fullscreenVideoInWebUi = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getBoolean(
            MyApp.appContext.getString(R.string.pref_key_cbp_enable_fullscreen_video_in_web_ui),
            getPreferenceBoolean(R.string.pref_default_value_cbp_enable_fullscreen_video_in_web_ui)
        )
        requestPermissionToSetSystemSettings = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getBoolean(
            MyApp.appContext.getString(R.string.pref_key_enable_request_permission_to_set_system_settings),
            getPreferenceBoolean(R.string.pref_default_value_enable_request_permission_to_set_system_settings)
        )
    }

    fun reload() {
        load()
    }
}
