/*
 * Builds a plain activity under Robolectric and exercises the util helpers. It saves an int, a
 * boolean and a string through SharedPreferenceManager and reads each back with a default. It
 * round-trips every DisplayMode through toInt and fromInt. It fires a strong and a weak haptic
 * pulse and prints the shadow vibrator's duration after each.
 */
package examples

import android.app.Activity
import android.os.Vibrator
import com.qualcomm.snapdragon.spaces.hostcontroller.util.DisplayMode
import com.qualcomm.snapdragon.spaces.hostcontroller.util.SharedPreferenceManager
import com.qualcomm.snapdragon.spaces.hostcontroller.util.VibratorManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's screen with its util helpers: preferences, display modes and haptics.
 */
@RunWith(RobolectricTestRunner::class)
class UtilExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val preferences = SharedPreferenceManager(activity)
        preferences.saveValue("displayMode", DisplayMode.toInt(DisplayMode.LIGHT))
        preferences.saveValue("fullscreen", true)
        preferences.saveValue("name", "controller")
        // Each default has the same type as the value saved under its key; the default is returned
        // when the key is absent.
        println("read back: ${preferences.getValue("displayMode", 0)}, ${preferences.getValue("fullscreen", false)}, ${preferences.getValue("name", "")}")

        // Each line prints the mode, its int and the mode fromInt maps that int back to, so any
        // mismatch shows on one line.
        DisplayMode.values().forEach { println("$it -> ${DisplayMode.toInt(it)} -> ${DisplayMode.fromInt(DisplayMode.toInt(it))}") }

        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        val haptics = VibratorManager(activity)
        haptics.performHapticFeedback(true, 255, 200)
        // milliseconds is the duration of the last vibration the shadow vibrator recorded, so it
        // is read after each call.
        println("strong: ${vibrator.milliseconds} ms")
        haptics.performHapticFeedback(false, 64, 200)
        println("weak: ${vibrator.milliseconds} ms")
    }
}
