/*
 * Reads and writes Int, Boolean and String values in the activity's private preferences, choosing
 * the typed accessor from the runtime type of the value passed in.
 */
package com.qualcomm.snapdragon.spaces.hostcontroller.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceManager(activity: Activity) {
    private val sharedPref: SharedPreferences = activity.getPreferences(Context.MODE_PRIVATE)

    /**
     * The default's runtime type picks the accessor; a default of any other type is returned as-is
     * without touching storage.
     */
    fun <T> getValue(id: String, defaultValue: T): T = when (defaultValue) {
        is Int -> sharedPref.getInt(id, defaultValue)
        is Boolean -> sharedPref.getBoolean(id, defaultValue)
        is String -> sharedPref.getString(id, defaultValue)
        else -> defaultValue
    } as T

    fun <T> saveValue(id: String, defaultValue: T) {
        with(sharedPref.edit()) {
            // Values of any other type are skipped, so the edit is applied with no changes.
            when (defaultValue) {
                is Int -> putInt(id, defaultValue)
                is Boolean -> putBoolean(id, defaultValue)
                is String -> putString(id, defaultValue)
            }
            apply()
        }
    }
}
