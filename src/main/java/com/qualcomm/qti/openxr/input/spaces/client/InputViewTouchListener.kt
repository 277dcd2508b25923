/*
 * Set as a view's OnTouchListener for one input, it maps each touch to up to four handlers, each
 * called with the event time, the identifier and a value. Down, up and cancel fire touch, click
 * and value. Down and move also send the finger's normalized position. Any other action returns
 * false so the view handles it, and the handlers' results are ignored.
 */
package com.qualcomm.qti.openxr.input.spaces.client

import android.view.MotionEvent
import android.view.View

/**
 * Turns touches of a view into the events of the input identifier: down is touch, click and
 * value 1, up is their release; x/y follows the finger, from -1 to 1 with y up, and returns to
 * 0 on release. Each call takes the event time and goes to whichever handlers are set.
 */
class InputViewTouchListener(private val identifier: Int) : View.OnTouchListener {
    var touchHandler: ((Long, Int, Boolean) -> Boolean)? = null
    var clickHandler: ((Long, Int, Boolean) -> Boolean)? = null
    var valueHandler: ((Long, Int, Float) -> Boolean)? = null
    var xyScalarHandler: ((Long, Int, Float, Float) -> Boolean)? = null

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val ts = event.eventTime
        when (event.actionMasked) {
            // CANCEL counts as a release, so a touch taken over by a parent still ends with false,
            // 0 and x/y of 0.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val down = event.actionMasked == MotionEvent.ACTION_DOWN
                touchHandler?.invoke(ts, identifier, down)
                clickHandler?.invoke(ts, identifier, down)
                valueHandler?.invoke(ts, identifier, if (down) 1f else 0f)
                if (down) sendXY(ts, view, event) else xyScalarHandler?.invoke(ts, identifier, 0f, 0f)
            }
            MotionEvent.ACTION_MOVE -> sendXY(ts, view, event)
            else -> return false
        }
        return true
    }

    /**
     * On a 200 by 100 view, a touch at (150, 25) gives x = 2 * 150 / 200 - 1 = 0.5 and y = 1 - 2 *
     * 25 / 100 = 0.5. A finger outside the view is clamped to -1 or 1.
     */
    private fun sendXY(ts: Long, view: View, event: MotionEvent) {
        xyScalarHandler?.invoke(
            ts,
            identifier,
            (2 * event.x / view.width - 1).coerceIn(-1f, 1f),
            (1 - 2 * event.y / view.height).coerceIn(-1f, 1f)
        )
    }
}
