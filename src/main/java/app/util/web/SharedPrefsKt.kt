/*
 * Stores values in the app's default SharedPreferences, with overloads that take the key directly
 * or as a string resource id, and that use either a Context receiver or MyApp.appContext. Each put
 * checks the runtime type of value and calls the matching typed editor method, throwing
 * IllegalArgumentException for any other type before anything is saved. The two getters at the end
 * read string resources, not stored preferences.
 */
package app.util.web

import android.content.Context
import androidx.annotation.StringRes
import androidx.preference.PreferenceManager
import org.dravenex.szmj.MyApp

/**
 * 添加配置缓存 默认配置
 * 可以直接使用x.xx(resId)不需要创建对象
 * @param resId 资源ID
 * @param value 参数值 仅限：Boolean|Int|Float|Long|String
 * @throws IllegalArgumentException if the param type is not Boolean|Int|Float|Long|String.
 */
fun putPreference(@StringRes resId: Int, value: Any) {
    // The key is resolved from the string resource through the application context held by MyApp,
    // so no caller context is needed.
    val context = MyApp.appContext
    val key = context.getString(resId)
    val pref = PreferenceManager.getDefaultSharedPreferences(context)
    val editor = pref.edit()
    // A Double, such as the literal 1.0, or any other unlisted type falls to else and throws, and
    // the editor is dropped with nothing written.
    when (value) {
        is String -> editor.putString(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        else -> throw IllegalArgumentException("类型不被支持")
    }
    editor.commit()
    editor.apply()
}
/**
 * 添加配置缓存
 * @param resId 资源ID
 * @param value 参数值 仅限：Boolean|Int|Float|Long|String
 * @throws IllegalArgumentException if the param type is not Boolean|Int|Float|Long|String.
 */
fun Context.putPreference(@StringRes resId: Int, value: Any) {
    val key = getString(resId)
    val pref = PreferenceManager.getDefaultSharedPreferences(this)
    val editor = pref.edit()
    when (value) {
        is String -> editor.putString(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        else -> throw IllegalArgumentException("类型不被支持")
    }
    editor.commit()
    editor.apply()
}

/**
 * 添加配置缓存
 * @param key 配置标识
 * @param value 参数值 仅限：Boolean|Int|Float|Long|String
 * @throws IllegalArgumentException if the param type is not Boolean|Int|Float|Long|String.
 */
fun Context.putPreference(key: String, value: Any) {
    val pref = PreferenceManager.getDefaultSharedPreferences(this)
    val editor = pref.edit()
    when (value) {
        is String -> editor.putString(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        else -> throw IllegalArgumentException("类型不被支持")
    }
    editor.commit()
    editor.apply()
}
/**
 * Same as the Context key overload, but uses MyApp.appContext.
 */
fun putPreference(key: String, value: Any) {
    val pref = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)
    val editor = pref.edit()
    when (value) {
        is String -> editor.putString(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        else -> throw IllegalArgumentException("类型不被支持")
    }
    editor.commit()
    editor.apply()
}

// 读取资源中定义的默认值
fun getPreferenceString(@StringRes resId: Int): String {
    // Returns the resource string itself; no SharedPreferences lookup happens.
    return MyApp.appContext.getString(resId)
}

fun getPreferenceBoolean(@StringRes resId: Int): Boolean {
    // Only the exact lowercase text "true" gives true; "True" or "1" give false.
    return getPreferenceString(resId) == "true"
}
