/*
 * Stand-in for the XR runtime's device-access service (com.qualcomm.qti.device.access.MainService),
 * another app on the device. It reports the device type it is set to, keeps the registered
 * callback and sends it glass-state and link changes, and makes the wireless XR virtual display
 * through DisplayManager, as the runtime does.
 */
package com.qualcomm.qti.device.access

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import org.robolectric.Shadows.shadowOf

class MainService(private val context: Context) : MainInterface.Stub() {
    companion object {
        /** Registers a new service with Robolectric under the runtime package. */
        fun install(app: Application, runtimePackage: String): MainService {
            val service = MainService(app)
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(runtimePackage, MainService::class.java.name), service
            )
            return service
        }
    }

    var type = DeviceType.UNKNOWN
    var callback: MainInterfaceCallback? = null
    private var display: VirtualDisplay? = null

    override fun registerCallback(callback: MainInterfaceCallback?) {
        this.callback = callback
    }

    override fun getDeviceType() = type.ordinal

    /** Makes the display once and returns its id, or -1 where it cannot be made. */
    override fun createWirelessXrVd(): Int {
        if (display == null) {
            display = context.getSystemService(DisplayManager::class.java)?.createVirtualDisplay(
                "WirelessXRDisplay", 1920, 1080, 320, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
            )
        }
        return display?.display?.displayId ?: -1
    }

    fun glassChanged(state: Int) = callback?.onGlassChanged(state)

    fun linkChanged(status: Int) = callback?.onWirelessLinkStatusChanged(status)
}
