/*
 * Checks two data helpers the input client relies on. XrQuaternionf.multiply must be the Hamilton
 * product with w as the fourth component, and DeviceSharedMemory must place a device's pose and a
 * ring of input events at the byte offsets the host reads. Both buffers are mapped read-only in
 * little-endian order and read by raw offset, so the asserted offsets also record the memory
 * layout.
 */
package com.qualcomm.qti.openxr.input.data

import android.os.SharedMemory
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Test
    fun quaternionProductIsHamiltons() {
        // Components run x, y, z, w, so these are the units i and j. The results i·j = k, j·i = −k
        // and i·i = −1 show that the product does not commute.
        val i = XrQuaternionf(1f, 0f, 0f, 0f)
        val j = XrQuaternionf(0f, 1f, 0f, 0f)

        assertEquals(XrQuaternionf(0f, 0f, 1f, 0f), XrQuaternionf.multiply(i, j))
        assertEquals(XrQuaternionf(0f, 0f, -1f, 0f), XrQuaternionf.multiply(j, i))
        assertEquals(XrQuaternionf(0f, 0f, 0f, -1f), XrQuaternionf.multiply(i, i))
    }

    @Test
    fun sharedMemoryHoldsThePoseAtItsDeviceSlotAndEventsInARing() {
        val poseMemory = SharedMemory.create("pose", 2 * DeviceSharedMemory.POSE_SIZE)
        val eventMemory = SharedMemory.create("events", DeviceSharedMemory.EVENT_HEADER + 2 * DeviceSharedMemory.EVENT_SIZE)
        val poses = poseMemory.mapReadOnly().order(ByteOrder.LITTLE_ENDIAN)
        val events = eventMemory.mapReadOnly().order(ByteOrder.LITTLE_ENDIAN)
        val memory = DeviceSharedMemory(1, poseMemory, eventMemory)

        // Device index 1 with a 36-byte pose slot puts this pose at offset 36: an 8-byte
        // timestamp, then the rotation's x, y, z, w and the position's x, y, z as floats from
        // offset 44.
        memory.writePose(XrDevicePosef(7, XrQuaternionf(1f, 2f, 3f, 4f), XrVector3f(5f, 6f, 7f)))
        assertEquals(7L, poses.getLong(36))
        assertEquals(listOf(1f, 2f, 3f, 4f, 5f, 6f, 7f), (0..6).map { poses.getFloat(44 + 4 * it) })

        memory.writeInputEvents(
            listOf(
                XrDeviceEvent(1, 3, 4, 0.5f),
                XrDeviceEvent(2, 4, 5, XrVector2f(-1f, 0.25f)),
                XrDeviceEvent(3, 5, 2, true)
            )
        )
        // two slots: the third event went round to the first
        assertEquals(3, events.getInt(0))
        // A 4-byte count header and 32-byte slots put slot 0 at 4 and slot 1 at 36. The slot is n
        // % 2, so event n = 2 overwrote slot 0 while the count still reads 3.
        assertEquals(listOf(3L, 2L), listOf(events.getLong(4), events.getLong(36)))
        // device index, identifier, component, value type
        assertEquals(listOf(1, 5, 2, 0), (0..3).map { events.getInt(12 + 4 * it) })
        // In each slot the ints from offset 8 hold device index, identifier, component and value
        // type. The vector gives type 2 and the boolean gives 0.
        assertEquals(listOf(1, 4, 5, 2), (0..3).map { events.getInt(44 + 4 * it) })
        // Values start at slot offset 24: true is stored as 1f, and a vector's y follows its x at
        // offset 28.
        assertEquals(listOf(1f, -1f, 0.25f), listOf(events.getFloat(28), events.getFloat(60), events.getFloat(64)))
    }
}
