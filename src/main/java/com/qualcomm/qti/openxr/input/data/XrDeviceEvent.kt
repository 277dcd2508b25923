/*
 * Holds one input event as plain data, with a Builder that fills it step by step. The setValue
 * overloads accept only Boolean, Float or XrVector2f, the three types DeviceSharedMemory can
 * encode. A Builder that never gets a value builds false.
 */
package com.qualcomm.qti.openxr.input.data

/**
 * One input event: the input (identifier), its component (1 click, 2 touch, 4 value, 5 x/y) and
 * its value, a Boolean, a Float or an XrVector2f.
 */
data class XrDeviceEvent(
    val timestamp: Long,
    val identifier: Int,
    val component: Int,
    val value: Any
) {
    class Builder {
        private var timestamp = 0L
        private var identifier = 0
        private var component = 0
        private var value: Any = false

        /**
         * Each setter returns the Builder through apply, so calls chain up to build().
         */
        fun setTimestamp(timestamp: Long) = apply { this.timestamp = timestamp }

        fun setIdentifier(identifier: Int) = apply { this.identifier = identifier }

        fun setComponent(component: Int) = apply { this.component = component }

        fun setValue(value: Boolean) = apply { this.value = value }

        fun setValue(value: Float) = apply { this.value = value }

        fun setValue(value: XrVector2f) = apply { this.value = value }

        fun build() = XrDeviceEvent(timestamp, identifier, component, value)
    }
}
