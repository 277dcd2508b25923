/*
 * Tests two client input rules in isolation. InputViewTouchListener must turn one touch gesture on
 * a view into handler calls tagged with its input id. ProfileBindingUtils.isValid must accept view
 * holders only when each input's components fit that input.
 */
package com.qualcomm.qti.openxr.input.spaces.client

import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InputRulesTest {
    @Test
    fun touchListenerMapsDownMoveAndUp() {
        val calls = mutableListOf<String>()
        val listener = InputViewTouchListener(9).apply {
            // Each handler records timestamp, input id and value as one string, so the order of
            // the calls is asserted along with their arguments.
            touchHandler = { ts, id, value -> calls.add("$ts $id touch $value") }
            clickHandler = { ts, id, value -> calls.add("$ts $id click $value") }
            valueHandler = { ts, id, value -> calls.add("$ts $id value $value") }
            xyScalarHandler = { ts, id, x, y -> calls.add("$ts $id xy $x $y") }
        }
        // The view is laid out at 200 by 100, which is the size the listener scales positions by.
        val view = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 200, 100) }
        val send = { action: Int, time: Long, x: Float, y: Float ->
            assertTrue(listener.onTouch(view, MotionEvent.obtain(0, time, action, x, y, 0)))
        }

        // x 150 maps to 2·150/200 − 1 = 0.5 and y 25 maps to 1 − 2·25/100 = 0.5, so up on screen
        // is positive y.
        send(MotionEvent.ACTION_DOWN, 1, 150f, 25f)
        // x 250 would give 1.5 and is held at 1.0, and y 100 gives −1.0. A move reports only the
        // position.
        send(MotionEvent.ACTION_MOVE, 2, 250f, 100f)
        // Release clears touch and click, sets the value to 0 and returns the position to the
        // centre, all at the up event's time.
        send(MotionEvent.ACTION_UP, 3, 250f, 100f)

        assertEquals(
            listOf(
                "1 9 touch true", "1 9 click true", "1 9 value 1.0", "1 9 xy 0.5 0.5",
                "2 9 xy 1.0 -1.0",
                "3 9 touch false", "3 9 click false", "3 9 value 0.0", "3 9 xy 0.0 0.0"
            ),
            calls
        )
    }

    @Test
    fun bindingsAreValidOnlyWithTheInputsOwnComponents() {
        val holder = { components: Map<Int, Boolean> -> InputViewHolder(components = components.toMutableMap()) }

        // The trackpad set passes, the trigger with components 4 and 5 fails, and id 42, which is
        // no known input, fails whatever it holds.
        assertTrue(ProfileBindingUtils.isValid(mapOf(ProfileBindingUtils.TRACKPAD to holder(mapOf(1 to true, 2 to true, 5 to true, 4 to false)))))
        assertFalse(ProfileBindingUtils.isValid(mapOf(ProfileBindingUtils.TRIGGER to holder(mapOf(4 to true, 5 to true)))))
        assertFalse(ProfileBindingUtils.isValid(mapOf(42 to holder(mapOf(1 to true)))))
    }
}
