/*
 * Subclasses must call setChanged before notifyObservers, or Observable delivers nothing to the
 * observers.
 */
package com.qualcomm.qti.openxr.input.data.fusion

import java.util.Observable

/**
 * A source of device poses: each new XrDevicePosef is handed to the observers.
 */
@Suppress("DEPRECATION")
abstract class PoseProducer : Observable() {
    /** Returns false when the producer cannot run on this device. */
    abstract fun initialize(): Boolean

    abstract fun start()

    abstract fun stop()
}
