/*
 * Small value types for vectors and quaternions, stored as x, y, z and then w; the identity
 * quaternion is w = 1 with a zero vector part.
 */
package com.qualcomm.qti.openxr.input.data

data class XrVector2f(val x: Float, val y: Float)

data class XrVector3f(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f)

data class XrQuaternionf(val x: Float, val y: Float, val z: Float, val w: Float) {
    /**
     * multiply(identity(), q) gives q: with w = 1 and x = y = z = 0, only the b terms remain in
     * each component.
     */
    companion object {
        /**
         * JvmStatic lets Java call XrQuaternionf.identity() without going through Companion.
         */
        @JvmStatic
        fun identity() = XrQuaternionf(0f, 0f, 0f, 1f)

        /**
         * The Hamilton product a·b: the rotation b followed by the rotation a.
         */
        @JvmStatic
        fun multiply(a: XrQuaternionf, b: XrQuaternionf) = XrQuaternionf(
            a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
            a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
            a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
            a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z
        )
    }
}
