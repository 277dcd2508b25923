/*
 * Tests DeviceAccessManager under Robolectric against a broker and a MainService installed per
 * test. The manager keeps its instance, package name, service, flags, device type and listener
 * lists in static fields. resetStaticState therefore clears them by reflection before each test,
 * or one test's binding would carry into the next. Most tests go through started, which installs
 * both, starts the manager and idles the main looper so the bind and the posted OnServiceReady
 * have run. calls records the general callbacks in order.
 */
package com.qualcomm.qti.device.access

import android.app.Activity
import android.content.ComponentName
import android.hardware.display.DeviceProductInfo
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.os.Looper
import android.view.Display
import android.view.DisplayInfo
import com.qualcomm.qti.openxrruntime_broker.RuntimeBrokerProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class DeviceAccessManagerTest {
    private val runtime = "com.example.xr.runtime"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a field, so each test gets a fresh, resumed activity to pass to start.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()
    private val callbacks = object : DeviceAccessCallbacks {
        override fun OnServiceReady() { calls += "ready" }

        override fun OnServiceLost() { calls += "lost" }
    }

    @Before
    fun resetStaticState() {
        // The keys must match the manager's static field names exactly; setStaticField throws on a
        // name it cannot find.
        val statics = mapOf(
            "_instance" to null, "mRuntimePackageName" to null, "gDeviceAccessService" to null,
            "wasServiceStarted" to false, "callbackHasBeenRegistered" to false,
            "currentConnectedDeviceType" to DeviceType.UNKNOWN
        )
        statics.forEach { (name, value) -> ReflectionHelpers.setStaticField(DeviceAccessManager::class.java, name, value) }
        // The lists are cleared in place rather than replaced, so the manager keeps its own list
        // objects.
        listOf("_glassListenerList", "_deviceAccessCallbackList").forEach {
            ReflectionHelpers.getStaticField<MutableList<*>>(DeviceAccessManager::class.java, it).clear()
        }
    }

    /**
     * Advancing the main looper by one millisecond runs every task due by then, including posted
     * callbacks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))

    /**
     * After this returns, calls holds "ready" once and the service has the manager's callback.
     */
    private fun started(type: DeviceType): Pair<DeviceAccessManager, MainService> {
        RuntimeBrokerProvider.install(runtime)
        val service = MainService.install(app, runtime)
        service.type = type
        val manager = DeviceAccessManager.getInstance(callbacks)
        manager.start(activity)
        idle()
        return manager to service
    }

    /**
     * Filters by the name the manager gives the wireless display; set-up is expected to create
     * exactly one.
     */
    private fun wirelessDisplays() = app.getSystemService(DisplayManager::class.java)!!.displays
        .filter { it.name == "WirelessXRDisplay" }

    /** A presentation display as the system would list it. */
    private fun addDisplay(name: String, flags: Int, product: DeviceProductInfo? = null): Int {
        val id = ShadowDisplayManager.addDisplay("")
        val info = DisplayManagerGlobal.getInstance().getDisplayInfo(id)
        info.type = Display.TYPE_EXTERNAL
        info.flags = flags
        info.name = name
        info.deviceProductInfo = product
        // changeDisplay is called on the shadow by reflection, so later display queries see the
        // new type, flags, name and product info.
        ReflectionHelpers.callInstanceMethod<Any>(
            Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
            ClassParameter.from(Int::class.javaPrimitiveType, id), ClassParameter.from(DisplayInfo::class.java, info)
        )
        return id
    }

    @Test
    fun runtimePackageNameComesFromTheBrokerElseTheDefault() {
        // The package name is cached in a static field, so it is cleared before each case to make
        // the manager query the broker again.
        val manager = DeviceAccessManager(null)
        for ((broker, expected) in listOf(runtime to runtime, null to "com.qualcomm.qti.spaces.services")) {
            ReflectionHelpers.setStaticField(DeviceAccessManager::class.java, "mRuntimePackageName", null)
            // When the broker answers null, the manager falls back to the default package.
            RuntimeBrokerProvider.install(broker)
            assertEquals(expected, manager.getRuntimePackageName(activity))
        }
        // no broker at all
        ReflectionHelpers.setStaticField(DeviceAccessManager::class.java, "mRuntimePackageName", null)
        // ShadowContentResolver.reset clears the providers registered with the shadow resolver.
        ShadowContentResolver.reset()
        assertEquals("com.qualcomm.qti.spaces.services", manager.getRuntimePackageName(activity))
    }

    @Test
    fun startBindsAndSetsUpTheWirelessDisplay() {
        val (manager, service) = started(DeviceType.WIRELESS)

        // The service is started explicitly in the runtime's package, so the started intent names
        // that package.
        assertEquals(runtime, shadowOf(app).nextStartedService.component!!.packageName)
        // A non-null callback shows the manager registered itself with the service once it was
        // bound.
        assertNotNull(service.callback)
        assertEquals(DeviceType.WIRELESS, manager.deviceType)
        assertEquals(1, wirelessDisplays().size)
        // Exactly one ready arrives, from the posted OnServiceReady.
        assertEquals(listOf("ready"), calls)
    }

    @Test
    fun wiredDeviceGetsNoWirelessDisplay() {
        val (manager, _) = started(DeviceType.WIRED)

        assertEquals(DeviceType.WIRED, manager.deviceType)
        assertTrue(wirelessDisplays().isEmpty())
    }

    @Test
    fun readyCallbacksIgnoreDuplicatesAndNullAndDropOneThatThrows() {
        var throwing = 0
        val manager = DeviceAccessManager.getInstance(object : DeviceAccessCallbacks {
            override fun OnServiceReady() { throwing++; throw IllegalStateException() }

            override fun OnServiceLost() {}
        })
        manager.addDeviceAccessCallback(callbacks)
        // The duplicate and the null add nothing; otherwise calls below would hold more than one
        // ready per connection.
        manager.addDeviceAccessCallback(callbacks)
        manager.addDeviceAccessCallback(null)
        started(DeviceType.WIRED)
        // single() also checks that start bound exactly one connection, and calling
        // onServiceConnected again plays a second connect with a fresh binder.
        val connection = shadowOf(app).boundServiceConnections.single()
        connection.onServiceConnected(ComponentName(runtime, MainService::class.java.name), MainService(app))
        idle()

        // The throwing callback ran only on the first connection, so it was removed after
        // throwing, while callbacks got ready on both connections.
        assertEquals(1, throwing)
        assertEquals(listOf("ready", "ready"), calls)
    }

    @Test
    fun glassEventsReachListenersUntilRemovedOrThrowing() {
        val (manager, service) = started(DeviceType.WIRED)
        val events = mutableListOf<String>()
        val listener = object : GlassListener {
            override fun GlassConnected() { events += "connected" }

            override fun GlassDisconnected() { events += "disconnected" }

            override fun GlassIdle() { events += "idle" }

            override fun GlassActive() { events += "active" }
        }
        val throwing = object : GlassListener {
            override fun GlassConnected() = throw IllegalStateException()

            override fun GlassDisconnected() { events += "throwing disconnected" }

            override fun GlassIdle() {}

            override fun GlassActive() {}
        }
        // with no listener, a connected glass still refreshes the type and sets up the display
        service.type = DeviceType.WIRELESS
        service.glassChanged(1)
        assertEquals(DeviceType.WIRELESS, manager.deviceType)
        assertEquals(1, wirelessDisplays().size)

        manager.addGlassListener(listener)
        // The repeated add keeps one entry, as events below records each state only once.
        manager.addGlassListener(listener)
        manager.addGlassListener(throwing)

        (1..4).forEach { service.glassChanged(it) }
        // States 1 to 4 reached listener as connected, disconnected, idle and active. throwing
        // threw on connected, so it never got its GlassDisconnected.
        manager.removeGlassListener(listener)
        // After the removal, this disconnect reaches no listener yet still resets the type to
        // UNKNOWN.
        service.glassChanged(2)

        assertEquals(listOf("connected", "disconnected", "idle", "active"), events)
        assertEquals(DeviceType.UNKNOWN, manager.deviceType)
    }

    @Test
    fun deviceTypeIsUnknownWhileUnbound() {
        val manager = DeviceAccessManager.getInstance(callbacks)
        // The static type is forced to WIRED, yet the getter answers UNKNOWN because no service is
        // bound.
        ReflectionHelpers.setStaticField(DeviceAccessManager::class.java, "currentConnectedDeviceType", DeviceType.WIRED)
        assertEquals(DeviceType.UNKNOWN, manager.deviceType)
    }

    @Test
    fun launchDisplayIsTheViewerOrTheOwnContentWirelessDisplay() {
        val (manager, service) = started(DeviceType.WIRED)
        // createWirelessXrVd returns the id of the display the service made, which the manager
        // returns when true is passed.
        val wireless = service.createWirelessXrVd()
        // With false and no presentation display listed, the answer is 0.
        assertEquals(0, manager.getLaunchDisplayId(false))
        assertEquals(wireless, manager.getLaunchDisplayId(true))

        // An external presentation display with product info counts as the viewer, so false now
        // returns its id.
        val viewer = addDisplay("HDMI", Display.FLAG_PRESENTATION, DeviceProductInfo("A3", "LEN", "29953", 2021, 0))
        assertEquals(viewer, manager.getLaunchDisplayId(false))
    }

    @Test
    fun aioDeviceHasNoLaunchDisplay() {
        val (manager, service) = started(DeviceType.AIO)
        service.createWirelessXrVd()
        // For AIO the answer is 0, even with own content requested and a wireless display present.
        assertEquals(0, manager.getLaunchDisplayId(true))
    }

    @Test
    fun bindWhenBoundRerunsWirelessSetUpAndStopLosesTheService() {
        val (manager, service) = started(DeviceType.WIRELESS)
        // Binding while already bound returns true and reruns the wireless set-up, which still
        // leaves one display, not two.
        assertTrue(manager.bindDeviceAccess())
        assertEquals(1, wirelessDisplays().size)

        manager.stop()
        idle()
        // stop's loss reaches the callbacks only after the looper runs.
        assertEquals(listOf("ready", "lost"), calls)
        // A non-empty unbound list shows that stop released the connection.
        assertFalse(shadowOf(app).unboundServiceConnections.isEmpty())

        // starting again binds anew and registers with the new binding
        idle() // Robolectric also calls onServiceDisconnected after an unbind
        // A new service replaces the old one, and its callback being set shows that start bound
        // again.
        val again = MainService.install(app, runtime)
        manager.start(activity)
        idle()
        assertNotNull(again.callback)
    }

    @Test
    fun lostServiceResetsTheTypeAndCallsLost() {
        val (manager, _) = started(DeviceType.WIRELESS)
        // Calling onServiceDisconnected directly plays the service dying without an unbind.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(ComponentName(runtime, MainService::class.java.name))
        idle()

        // The loss resets the type to UNKNOWN and delivers OnServiceLost once.
        assertEquals(DeviceType.UNKNOWN, manager.deviceType)
        assertEquals(listOf("ready", "lost"), calls)

        // Restarting after a loss binds anew, just as after stop.
        idle()
        val again = MainService.install(app, runtime)
        manager.start(activity)
        idle()
        assertNotNull(again.callback)
    }
}
