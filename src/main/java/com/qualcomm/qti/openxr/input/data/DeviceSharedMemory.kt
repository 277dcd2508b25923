/*
 * Maps both regions read-write once, at construction, and writes only with absolute puts, so the
 * buffer positions never move. writePose overwrites this device's own slot. writeInputEvents
 * appends to the ring, starting from the count already in the header. All three methods
 * synchronize on the instance. close must come last, as the buffers are invalid after it.
 */
package com.qualcomm.qti.openxr.input.data

import android.os.SharedMemory
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes one device's pose and input events into the two shared-memory regions the input host
 * hands over. All values are little-endian.
 *
 * Pose memory: one POSE_SIZE (36) byte slot per device, at deviceIndex * POSE_SIZE:
 *   0 timestamp (long), 8 orientation x, y, z, w (floats), 24 position x, y, z (floats).
 *
 * Event memory: a 4-byte header, the number of events written so far (int), then a ring of
 * EVENT_SIZE (32) byte slots; event n is at EVENT_HEADER + (n % capacity) * EVENT_SIZE, where
 * capacity = (size - EVENT_HEADER) / EVENT_SIZE. The header is updated after the slot. A slot:
 *   0 timestamp (long), 8 device index, 12 identifier, 16 component,
 *   20 value type: 0 Boolean, 1 Float, 2 XrVector2f (ints),
 *   24 x, 28 y (floats): a Boolean is 1 or 0 in x, a Float is x.
 */
class DeviceSharedMemory(
    private val deviceIndex: Int,
    private val poseMemory: SharedMemory,
    private val eventMemory: SharedMemory
) {
    companion object {
        const val POSE_SIZE = 36
        const val EVENT_HEADER = 4
        const val EVENT_SIZE = 32
        const val VALUE_BOOLEAN = 0
        const val VALUE_FLOAT = 1
        const val VALUE_VECTOR2F = 2
    }

    private val poseBuffer: ByteBuffer = poseMemory.mapReadWrite().order(ByteOrder.LITTLE_ENDIAN)
    private val eventBuffer: ByteBuffer = eventMemory.mapReadWrite().order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Only whole slots count: a 100-byte region holds (100 - 4) / 32 = 3 events, and the leftover
     * bytes go unused.
     */
    private val eventCapacity = (eventMemory.size - EVENT_HEADER) / EVENT_SIZE

    @Synchronized
    fun writePose(pose: XrDevicePosef) {
        // Device 2's slot starts at 2 * 36 = 72, and its seven floats follow at offsets 80 through
        // 104.
        val at = deviceIndex * POSE_SIZE
        poseBuffer.putLong(at, pose.timestamp)
        pose.values().forEachIndexed { i, value -> poseBuffer.putFloat(at + 8 + 4 * i, value) }
    }

    @Synchronized
    fun writeInputEvents(events: List<XrDeviceEvent>) {
        // The count starts from the header, so events written earlier are kept until the ring
        // wraps. count keeps growing past capacity and only the slot index wraps: with capacity 3,
        // event 4 goes to slot 1, at 4 + 32 = 36.
        var count = eventBuffer.getInt(0)
        for (event in events) {
            val at = EVENT_HEADER + (count % eventCapacity) * EVENT_SIZE
            eventBuffer.putLong(at, event.timestamp)
            eventBuffer.putInt(at + 8, deviceIndex)
            eventBuffer.putInt(at + 12, event.identifier)
            eventBuffer.putInt(at + 16, event.component)
            // Any value that is neither a Boolean nor a Float is cast to XrVector2f. Only that
            // type puts a y at offset 28; the other two write 0 there.
            val (type, x, y) = when (val value = event.value) {
                is Boolean -> Triple(VALUE_BOOLEAN, if (value) 1f else 0f, 0f)
                is Float -> Triple(VALUE_FLOAT, value, 0f)
                else -> (value as XrVector2f).let { Triple(VALUE_VECTOR2F, it.x, it.y) }
            }
            eventBuffer.putInt(at + 20, type)
            eventBuffer.putFloat(at + 24, x)
            eventBuffer.putFloat(at + 28, y)
            eventBuffer.putInt(0, ++count)
        }
    }

    @Synchronized
    fun close() {
        // Both buffers are unmapped before their SharedMemory is closed, and neither may be
        // touched afterwards.
        SharedMemory.unmap(poseBuffer)
        SharedMemory.unmap(eventBuffer)
        poseMemory.close()
        eventMemory.close()
    }
}
