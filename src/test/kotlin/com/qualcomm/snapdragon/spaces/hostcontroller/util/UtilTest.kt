/*
 * Covers three host-controller utilities: DisplayMode's int conversion, SharedPreferenceManager's
 * persistence across instances, and VibratorManager's strong and weak haptic durations. One fully
 * set-up activity serves as the context for all three.
 */
package com.qualcomm.snapdragon.spaces.hostcontroller.util

import android.app.Activity
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun displayModeConvertsBothWaysAndUnknownIsAuto() {
        // Every mode survives a round trip, the codes run 0, 1, 2 in declaration order, and an
        // unknown code falls back to AUTO.
        DisplayMode.values().forEach { assertEquals(it, DisplayMode.fromInt(DisplayMode.toInt(it))) }
        assertEquals(listOf(0, 1, 2), DisplayMode.values().map { DisplayMode.toInt(it) })
        assertEquals(DisplayMode.AUTO, DisplayMode.fromInt(-1))
    }

    @Test
    fun preferencesSaveAndReadBackSupportedTypesOnly() {
        val preferences = SharedPreferenceManager(activity)
        preferences.saveValue("int", 7)
        preferences.saveValue("boolean", true)
        preferences.saveValue("string", "on")
        preferences.saveValue("long", 9L)

        // A second manager reads what the first stored, so the values persist outside the
        // instance.
        val again = SharedPreferenceManager(activity)
        assertEquals(7, again.getValue<Int>("int", 0))
        assertEquals(true, again.getValue("boolean", false))
        assertEquals("on", again.getValue("string", ""))
        // The Long was never stored, so the read returns the default 1 and not the 9 that was
        // written.
        assertEquals(1L, again.getValue<Long>("long", 1L))
    }

    @Test
    fun weakHapticsLastHalfAsLong() {
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        VibratorManager(activity).performHapticFeedback(true, 255, 200)
        assertEquals(200, vibrator.milliseconds)
        // Weak feedback halves the duration at the same amplitude: 200 becomes 100 ms.
        VibratorManager(activity).performHapticFeedback(false, 255, 200)
        assertEquals(100, vibrator.milliseconds)
    }
}
