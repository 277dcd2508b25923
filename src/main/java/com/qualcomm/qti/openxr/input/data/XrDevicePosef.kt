/*
 * Parcels a pose as a long followed by one seven-float array, so writeToParcel and CREATOR must
 * stay in step. createFromParcel reads the array back by index: 0 to 3 are the quaternion's x, y,
 * z and w, and 4 to 6 are the position.
 */
package com.qualcomm.qti.openxr.input.data

import android.os.Parcel
import android.os.Parcelable

/**
 * A device pose at a timestamp in nanoseconds. Parcelable, as the input host hands the head
 * pose over binder.
 */
data class XrDevicePosef(
    val timestamp: Long,
    var orientation: XrQuaternionf,
    val position: XrVector3f
) : Parcelable {
    /**
     * The parcel carries no file descriptors, so the contents flags are 0.
     */
    override fun describeContents() = 0

    /** Orientation x, y, z, w, then position x, y, z: the order of the parcel and the pose memory. */
    internal fun values() = floatArrayOf(
        orientation.x, orientation.y, orientation.z, orientation.w,
        position.x, position.y, position.z
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(timestamp)
        dest.writeFloatArray(values())
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<XrDevicePosef> {
            override fun createFromParcel(source: Parcel): XrDevicePosef {
                val timestamp = source.readLong()
                // createFloatArray reads back the length written with the array. The !! holds
                // because writeToParcel always writes a non-null seven-float array.
                val f = source.createFloatArray()!!
                return XrDevicePosef(
                    timestamp,
                    XrQuaternionf(f[0], f[1], f[2], f[3]),
                    XrVector3f(f[4], f[5], f[6])
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<XrDevicePosef>(size)
        }
    }
}
