/*
 * Checks that the drawer's settings entry starts SettingsActivity and that its fragment's
 * preferences stay tied to app state. The pull-refresh checkbox must start equal to
 * WebPreferences.pullRefreshInWebUi, and a click must flip that value. The QR cache time's summary
 * must follow its text, and the system-settings checkbox must be visible. The steps must run in
 * this order, because the settings screen is built from the intent the main screen started.
 */
package org.dravenex.szmj.activity

import android.os.Looper
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import app.mivitec.WebPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.s401.szmj.R

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun aChangedSettingReachesWebPreferences() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The menu item is acted on directly rather than through a drawer click, and the started
        // intent is only read back from the shadow, not launched.
        MainActivity.getBinding(main).navView.menu.performIdentifierAction(R.id.nav_settings, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // Idling the main looper lets the settings fragment attach before findFragmentById looks
        // it up.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as SettingsActivity.SettingsFragment
        val pullRefresh = fragment.findPreference<CheckBoxPreference>(settings.getString(R.string.pref_key_cbp_enable_pull_refresh_in_web_ui))!!
        val before = WebPreferences.pullRefreshInWebUi
        // The checkbox is compared with the live value rather than a constant, so the check holds
        // whatever default WebPreferences has.
        assertEquals(before, pullRefresh.isChecked)

        pullRefresh.performClick()
        assertEquals(!before, WebPreferences.pullRefreshInWebUi)

        // The QR cache time shows its value; the system-settings checkbox is offered on API 23+.
        val cache = fragment.findPreference<EditTextPreference>(settings.getString(R.string.pref_key_qrcode_cache_time))!!
        assertEquals("当前设置：60分钟", cache.summary)
        // Setting the text directly is enough for the summary to change, from 60 to 30 in the same
        // 当前设置 format.
        cache.text = "30"
        assertEquals("当前设置：30分钟", cache.summary)
        assertTrue(fragment.findPreference<CheckBoxPreference>(settings.getString(R.string.pref_key_enable_request_permission_to_set_system_settings))!!.isVisible)
    }
}
