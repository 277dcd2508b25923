/*
 * Maps each input identifier to its component ids and validates view holders against that map.
 * isValid accepts every disabled component and an empty holder map. It rejects an enabled
 * component the input lacks, or one whose input is not in the map. For example, TRIGGER with
 * component 1 enabled fails, because TRIGGER has only 4.
 */
package com.qualcomm.qti.openxr.input.spaces.client

/**
 * Interaction profiles: each input identifier with the component ids it has
 * (1 click, 2 touch, 4 value, 5 x/y).
 */
object ProfileBindingUtils {
    const val MENU = 1
    const val SQUEEZE = 2
    const val TRIGGER = 3
    const val THUMBSTICK = 4
    const val TRACKPAD = 5

    /** The OpenXR Microsoft motion controller's inputs. */
    val MICROSOFT_MIXED_REALITY_PROFILE: Map<Int, List<Int>> = mapOf(
        MENU to listOf(1),
        SQUEEZE to listOf(1),
        TRIGGER to listOf(4),
        THUMBSTICK to listOf(1, 5),
        TRACKPAD to listOf(1, 2, 5)
    )

    /** False when a holder enables a component that its input does not have. */
    fun isValid(viewHolders: Map<Int, InputViewHolder>) = viewHolders.all { (input, holder) ->
        holder.components.all { (component, enabled) ->
            !enabled || MICROSOFT_MIXED_REALITY_PROFILE[input]?.contains(component) == true
        }
    }
}
