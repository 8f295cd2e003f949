package com.cydevio.offlineotp.ext

import android.content.Context
import android.content.SharedPreferences
import com.cydevio.offlineotp.App

/**
 * Looked up on every access, so App.instance must exist before the first read or write.
 */
private val prefs: SharedPreferences
    get() = App.instance.getSharedPreferences(SHARE_PREFRENS_NAME, Context.MODE_PRIVATE)

/**
 * Reads [key]; the type (Boolean, Int, Long or String) is taken from [default].
 */
@Suppress("UNCHECKED_CAST")
fun <T> getValue(key: String, default: T): T = with(prefs) {
    // A value stored under another type makes the typed getter throw ClassCastException. A null
    // default takes the String branch.
    when (default) {
        is Boolean -> getBoolean(key, default)
        is Int -> getInt(key, default)
        is Long -> getLong(key, default)
        else -> getString(key, default as String?)
    } as T
}

/**
 * Saves [value] under [key]; Boolean, Int and Long keep their type, anything else is stored as text.
 */
fun saveValue(key: String, value: Any) {
    // Float and Double go through toString, so they read back only with a String default. apply()
    // updates memory at once and writes to disk later.
    prefs.edit().apply {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()
}

fun removeValue(key: String) {
    prefs.edit().remove(key).apply()
}

fun getUserId(): String = getValue(USERID_KEY, "")

/**
 * True once activation has stored a user id.
 */
fun isUserInit(): Boolean = getUserId().isNotEmpty()

/**
 * 0: 未设置保护, 1: 手势, 2: 指纹, 3: 手势+指纹
 */
fun getProtectType(): Int = getValue(SHARED_APP_PROTECT_TYPE, 0)

/**
 * Expects 0..3 as listed at getProtectType.
 */
fun putProtectType(type: Int) = saveValue(SHARED_APP_PROTECT_TYPE, type)

/** Same as [getProtectType]; renamed on the JVM, where both would be getProtectType(). */
val protectType: Int
    @JvmName("protectType") get() = getProtectType()
