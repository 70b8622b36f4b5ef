/*
 * Hosts a preference screen built from an XML resource inside the settings layout, with an up
 * button that finishes the activity. The nested fragment listens to SharedPreferences only between
 * onResume and onPause. While listening, it reloads WebPreferences on each change and keeps the
 * summary of the QR code cache-time entry showing its current value in minutes.
 */
package org.dravenex.szmj.activity

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import app.mivitec.WebPreferences
import org.s401.szmj.R

class SettingsActivity : SimpleBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // The fragment is replaced on every onCreate, including after recreation, so a restored
        // copy is swapped for a fresh one.
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    class SettingsFragment: PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences?,
            key: String?
        ) {
            // The screens read the settings through WebPreferences, so it reloads on every change.
            WebPreferences.reload()
            // Only the cache-time key updates a summary; any other key, or a null one, stops after
            // the reload above.
            if (key != null && key == getString(R.string.pref_key_qrcode_cache_time)) {
                val cachePreference: EditTextPreference? = findPreference(key)
                if (cachePreference != null) {
                    cachePreference.summary = "当前设置：${cachePreference.text}分钟"
                }
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_general, rootKey)

            // The system-settings permission is asked for only from API 23, so below 23 the checkbox
            // is hidden.
            if (Build.VERSION.SDK_INT < 23) {
                findPreference<CheckBoxPreference>(getString(R.string.pref_key_enable_request_permission_to_set_system_settings))
                    ?.isVisible = false
            }
        }

        override fun onResume() {
            super.onResume()
            preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
            // Called once by hand so the summary shows the stored value as soon as the screen
            // appears, before any change fires the listener.
            onSharedPreferenceChanged(preferenceManager.sharedPreferences, getString(R.string.pref_key_qrcode_cache_time))
        }

        override fun onPause() {
            // This pairs with the registration in onResume, so no callbacks arrive while the
            // fragment is paused.
            preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            super.onPause()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
