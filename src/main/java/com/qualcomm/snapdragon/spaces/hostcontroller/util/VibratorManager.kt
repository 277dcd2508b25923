/*
 * Wraps the system vibrator to play single one-shot haptic pulses, halving the duration whenever
 * the caller does not ask for high amplitude.
 */
package com.qualcomm.snapdragon.spaces.hostcontroller.util

import android.app.Activity
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

class VibratorManager(activity: Activity) {

    private val vibrator: Vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    fun hasAmplitudeControl(): Boolean = vibrator.hasAmplitudeControl()

    fun performHapticFeedback(highAmplitude: Boolean, amplitude: Int, duration: Long) {
        // Stops any vibration still running so the new pulse replaces it instead of overlapping.
        vibrator.cancel()
        // With highAmplitude false, a 40 ms request vibrates for 20 ms.
        vibrator.vibrate(
            VibrationEffect.createOneShot(
                if (highAmplitude) duration else duration / 2,
                amplitude
            )
        )
    }
}
