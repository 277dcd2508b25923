package com.qualcomm.qti.openxr.input.spaces.client

import android.app.Activity
import android.view.View
import android.widget.CompoundButton

/**
 * Supplies the controller screen of SpacesInputActivity.
 */
interface SpacesInputViewsFactory {
    /** Returns the content view of the activity. */
    fun inflate(activity: Activity): View

    /**
     * Each holder is keyed by a profile input; set the view that acts as that input and set to
     * true each component the view sends.
     */
    fun assignViewBindings(viewHolders: MutableMap<Int, InputViewHolder>)

    /** The switch that starts and stops the pose stream, if any. */
    fun power(): CompoundButton?

    fun requestFullscreen(): Boolean
}
