package com.qualcomm.qti.openxr.input.spaces.client

import android.view.View

/**
 * The view bound to one profile input, and which of its components (by id) are enabled.
 */
class InputViewHolder(
    var view: View? = null,
    val components: MutableMap<Int, Boolean>
)
