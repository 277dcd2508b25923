/*
 * Sets the legacy system UI visibility flags on the view. Each call replaces the whole flag set,
 * so show clears every hide flag at once.
 */
package com.qualcomm.qti.openxr.input.spaces.client

import android.view.View

/**
 * Hides and shows the system bars of the window that holds view.
 */
@Suppress("DEPRECATION")
class SystemUiController(private val view: View) {
    /** Hides the status and navigation bars; a swipe shows them for a moment, then they hide. */
    fun hideAutomatically() {
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    fun show() {
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
