/*
 * Inflates the controller layout, ties each profile input to its view by id, and enables every
 * component of each holder. inflate must run first, since it sets root and both power and
 * assignViewBindings read it. The power switch's listener sets isEnabled on all input views at
 * once.
 */
package com.qualcomm.snapdragon.spaces.hostcontroller

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import com.qualcomm.qti.openxr.input.spaces.client.InputViewHolder
import com.qualcomm.qti.openxr.input.spaces.client.ProfileBindingUtils
import com.qualcomm.qti.openxr.input.spaces.client.SpacesInputViewsFactory
import javax.inject.Inject

/**
 * The controller screen: a view for each input of the profile, with all its components, and a
 * power switch that enables the inputs while on.
 */
class HostControllerViewsFactory @Inject constructor() : SpacesInputViewsFactory {
    private val inputViewIds = mapOf(
        ProfileBindingUtils.MENU to R.id.menu,
        ProfileBindingUtils.SQUEEZE to R.id.squeeze,
        ProfileBindingUtils.TRIGGER to R.id.trigger,
        ProfileBindingUtils.THUMBSTICK to R.id.thumbstick,
        ProfileBindingUtils.TRACKPAD to R.id.trackpad
    )
    private lateinit var root: View

    override fun inflate(activity: Activity): View {
        root = activity.layoutInflater.inflate(R.layout.host_controller, null)
        // The input views follow the switch only from its first change; until then they keep the
        // enabled state the layout gives them.
        power().setOnCheckedChangeListener { _, isChecked ->
            inputViewIds.values.forEach { root.findViewById<View>(it)?.isEnabled = isChecked }
        }
        return root
    }

    override fun assignViewBindings(viewHolders: MutableMap<Int, InputViewHolder>) {
        for ((input, holder) in viewHolders) {
            // An input missing from inputViewIds gets a null view, but its components are still
            // all set to true on the next line.
            holder.view = inputViewIds[input]?.let { root.findViewById(it) }
            holder.components.replaceAll { _, _ -> true }
        }
    }

    /**
     * The !! throws if the layout has no power view, which is what lets this narrow the
     * interface's CompoundButton? to non-null.
     */
    override fun power(): CompoundButton = root.findViewById(R.id.power)!!

    override fun requestFullscreen() = true
}
