/*
 * Walks an XR app through DeviceAccessManager under Robolectric. It installs the broker and the
 * device-access service for one runtime package, then registers a general listener and a glass
 * listener whose methods only print. It then starts the manager, reads the device type and the
 * launch display, reports a glass change and stops. The printed lines therefore show the order in
 * which the callbacks arrive.
 */
package examples

import android.app.Activity
import android.os.Looper
import com.qualcomm.qti.device.access.DeviceAccessCallbacks
import com.qualcomm.qti.device.access.DeviceAccessManager
import com.qualcomm.qti.device.access.DeviceType
import com.qualcomm.qti.device.access.GlassListener
import com.qualcomm.qti.device.access.MainService
import com.qualcomm.qti.openxrruntime_broker.RuntimeBrokerProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An XR app with DeviceAccessManager: the runtime's broker and device-access service are the
 * stand-ins, the runtime package and the device type are set here.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceAccessManagerExample {
    @Test
    fun run() {
        val runtimePackage = "com.example.xr.runtime"
        // The broker answers with this package, so getRuntimePackageName below returns it rather
        // than the default.
        RuntimeBrokerProvider.install(runtimePackage)
        val service = MainService.install(RuntimeEnvironment.getApplication(), runtimePackage)
        // WIRELESS makes start set up one display named WirelessXRDisplay, as the tests check;
        // WIRED would set up none.
        service.type = DeviceType.WIRELESS
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // getInstance keeps one manager in a static field, and the callbacks passed here join its
        // callback list.
        val manager = DeviceAccessManager.getInstance(object : DeviceAccessCallbacks {
            override fun OnServiceReady() = println("OnServiceReady")

            override fun OnServiceLost() = println("OnServiceLost")
        })
        manager.addGlassListener(object : GlassListener {
            override fun GlassConnected() = println("GlassConnected")

            override fun GlassDisconnected() = println("GlassDisconnected")

            override fun GlassIdle() = println("GlassIdle")

            override fun GlassActive() = println("GlassActive")
        })
        println("runtime package: ${manager.getRuntimePackageName(activity)}")
        manager.start(activity)
        // the binding and the posted OnServiceReady run on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        println("device type: ${manager.deviceType}")
        // In the tests, states 1 to 4 reach glass listeners as connected, disconnected, idle and
        // active, so 4 prints GlassActive.
        service.glassChanged(4)
        // With true, the result can be the wireless display the service created. The tests show
        // that false gives 0 while no presentation display is listed.
        println("launch display id: ${manager.getLaunchDisplayId(true)}")
        // stop unbinds the service, and the idle after it delivers OnServiceLost.
        manager.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    }
}
