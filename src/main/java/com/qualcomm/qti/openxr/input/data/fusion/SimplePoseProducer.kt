/*
 * Looks up the rotation-vector sensor in initialize, registers itself as its listener in start and
 * unregisters in stop. Each reading becomes an XrDevicePosef for the observers. start does nothing
 * if initialize found no sensor or was never called.
 */
package com.qualcomm.qti.openxr.input.data.fusion

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.qualcomm.qti.openxr.input.data.XrDevicePosef
import com.qualcomm.qti.openxr.input.data.XrQuaternionf
import com.qualcomm.qti.openxr.input.data.XrVector3f

/**
 * Poses from the rotation-vector sensor at rateHz: orientation only, at the origin.
 */
class SimplePoseProducer(
    private val sensorManager: SensorManager,
    private val rateHz: Int
) : PoseProducer(), SensorEventListener {
    private var sensor: Sensor? = null

    override fun initialize(): Boolean {
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        return sensor != null
    }

    override fun start() {
        // registerListener takes the period in microseconds: 50 Hz gives 1_000_000 / 50 = 20000.
        sensor?.let { sensorManager.registerListener(this, it, 1_000_000 / rateHz) }
    }

    override fun stop() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // getQuaternionFromVector gives w, x, y, z
        val q = FloatArray(4)
        SensorManager.getQuaternionFromVector(q, event.values)
        // Without setChanged first, notifyObservers would not reach the observers.
        setChanged()
        // q[0] moves to the last position, as w, to match XrQuaternionf's order; the event
        // timestamp is the sensor's time in nanoseconds.
        notifyObservers(XrDevicePosef(event.timestamp, XrQuaternionf(q[1], q[2], q[3], q[0]), XrVector3f()))
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
