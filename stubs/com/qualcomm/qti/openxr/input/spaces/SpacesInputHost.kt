/*
 * Stand-in for the XR runtime's input host service, another app on the device. It keeps the
 * pose and event shared memory, hands out its head pose, keeps the registered client and the
 * connection state, and reads back what the client wrote, in DeviceSharedMemory's layout.
 * Callers reach the client (haptics) through [client].
 */
package com.qualcomm.qti.openxr.input.spaces

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.SharedMemory
import com.qualcomm.qti.openxr.input.data.DeviceSharedMemory.Companion.EVENT_HEADER
import com.qualcomm.qti.openxr.input.data.DeviceSharedMemory.Companion.EVENT_SIZE
import com.qualcomm.qti.openxr.input.data.DeviceSharedMemory.Companion.POSE_SIZE
import com.qualcomm.qti.openxr.input.data.DeviceSharedMemory.Companion.VALUE_BOOLEAN
import com.qualcomm.qti.openxr.input.data.DeviceSharedMemory.Companion.VALUE_FLOAT
import com.qualcomm.qti.openxr.input.data.XrDeviceEvent
import com.qualcomm.qti.openxr.input.data.XrDevicePosef
import com.qualcomm.qti.openxr.input.data.XrQuaternionf
import com.qualcomm.qti.openxr.input.data.XrVector2f
import com.qualcomm.qti.openxr.input.data.XrVector3f
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf

class SpacesInputHost : ISpacesInputHost.Stub() {
    companion object {
        const val PACKAGE = "com.qualcomm.qti.spaces.services"
        const val SERVICE = "com.qualcomm.qti.spaces.services.InputHostService"

        /** Registers a new host with Robolectric for the intent that SpacesInputClient queries. */
        fun install(app: Application): SpacesInputHost {
            val host = SpacesInputHost()
            val intent = Intent("com.qualcomm.qti.openxr.spaces.intent.action.BIND")
                .addCategory("com.qualcomm.qti.openxr.spaces.intent.category.INPUT_HOST")
            val info = ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = PACKAGE; name = SERVICE }
            }
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(PACKAGE, SERVICE), host)
            return host
        }
    }

    var head = XrDevicePosef(0, XrQuaternionf.identity(), XrVector3f())
    var client: ISpacesInputClient? = null
    var connected = false
    val poseMemory: SharedMemory = SharedMemory.create("pose", POSE_SIZE)
    val eventMemory: SharedMemory = SharedMemory.create("events", EVENT_HEADER + 64 * EVENT_SIZE)
    private val poses = poseMemory.mapReadOnly().order(ByteOrder.LITTLE_ENDIAN)
    private val events = eventMemory.mapReadOnly().order(ByteOrder.LITTLE_ENDIAN)
    private var eventsRead = 0

    override fun getHeadPose() = head

    override fun getPoseSharedMemory() = poseMemory

    override fun getEventQueueSharedMemory() = eventMemory

    override fun registerClient(client: ISpacesInputClient?) {
        this.client = client
    }

    override fun unregisterClient() {
        client = null
    }

    override fun onDeviceConnectionStateChanged(connected: Boolean) {
        this.connected = connected
    }

    fun readPose(deviceIndex: Int = 0): XrDevicePosef {
        val at = deviceIndex * POSE_SIZE
        val f = { i: Int -> poses.getFloat(at + 8 + 4 * i) }
        return XrDevicePosef(
            poses.getLong(at),
            XrQuaternionf(f(0), f(1), f(2), f(3)),
            XrVector3f(f(4), f(5), f(6))
        )
    }

    /** The events written since the last call. */
    fun readEvents(): List<XrDeviceEvent> {
        val capacity = (eventMemory.size - EVENT_HEADER) / EVENT_SIZE
        val count = events.getInt(0)
        return (eventsRead until count).map { n ->
            val at = EVENT_HEADER + (n % capacity) * EVENT_SIZE
            val x = events.getFloat(at + 24)
            val value: Any = when (events.getInt(at + 20)) {
                VALUE_BOOLEAN -> x != 0f
                VALUE_FLOAT -> x
                else -> XrVector2f(x, events.getFloat(at + 28))
            }
            XrDeviceEvent(events.getLong(at), events.getInt(at + 12), events.getInt(at + 16), value)
        }.also { eventsRead = count }
    }
}
