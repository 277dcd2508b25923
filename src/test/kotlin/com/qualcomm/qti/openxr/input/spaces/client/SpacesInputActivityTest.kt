/*
 * Drives SpacesInputActivity through its lifecycle under Robolectric, against a SpacesInputHost
 * that Robolectric binds for the host intent and a shadow rotation-vector sensor. Each test
 * launches the activity, feeds it touch or sensor events, and reads back the host's shared memory,
 * connection flag and registered client. Resume connects and streams poses, pause disconnects and
 * stops them, and destroy unregisters, closes the memory and unbinds. The power switch and the
 * host's haptic calls are checked on top of that cycle.
 */
package com.qualcomm.qti.openxr.input.spaces.client

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.os.vibrator.StepSegment
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import com.qualcomm.qti.openxr.input.data.XrDeviceEvent
import com.qualcomm.qti.openxr.input.data.XrDevicePosef
import com.qualcomm.qti.openxr.input.data.XrQuaternionf
import com.qualcomm.qti.openxr.input.data.XrVector2f
import com.qualcomm.qti.openxr.input.data.XrVector3f
import com.qualcomm.qti.openxr.input.spaces.SpacesInputHost
import com.qualcomm.snapdragon.spaces.hostcontroller.HostControllerViewsFactory
import com.qualcomm.snapdragon.spaces.hostcontroller.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SpacesInputActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { sensors.addSensor(it) }
    /**
     * JUnit makes a new instance for each test, so a new sensor and a new host are registered
     * every time and no host state carries over between tests.
     */
    private val host = SpacesInputHost.install(app)
    // 90 degrees about x, and about y
    private val pitch = XrQuaternionf(0.70710677f, 0f, 0f, 0.70710677f)
    private val yaw = XrQuaternionf(0f, 0.70710677f, 0f, 0.70710677f)

    /**
     * setup() runs create, start, post-create, resume and visible, so the activity is already
     * connected when this returns.
     */
    private fun launch() = Robolectric.buildActivity(SpacesInputActivity::class.java).setup()

    /**
     * Every touch lands at (0, 0), the top-left corner, where a trackpad reads x −1 and y 1.
     */
    private fun touch(view: View, action: Int, time: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 0f, 0f, 0))

    /**
     * Sends the pitch quaternion as rotation-vector values in x, y, z, w order, with the given
     * timestamp, to every registered listener.
     */
    private fun readSensor(timestamp: Long) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestamp)
            .setValues(floatArrayOf(pitch.x, pitch.y, pitch.z, pitch.w)).build()
    )

    @Test
    fun opensTheScreenAndJoinsTheHost() {
        val activity = launch().get()

        assertNotNull(activity.findViewById(R.id.trackpad))
        // Binding happens during launch, so the host already holds the client and, after resume,
        // the connected flag is set.
        assertNotNull(host.client)
        assertTrue(host.connected)
    }

    @Test
    fun keepsRunningWithoutAHost() {
        // With the host's resolve entry removed, the client has nothing to bind, so no client is
        // ever registered.
        shadowOf(app.packageManager).removeResolveInfosForIntent(
            android.content.Intent("com.qualcomm.qti.openxr.spaces.intent.action.BIND")
                .addCategory("com.qualcomm.qti.openxr.spaces.intent.category.INPUT_HOST"),
            SpacesInputHost.PACKAGE
        )
        val activity = launch().get()
        // A touch with no host must neither throw nor finish the activity.
        touch(activity.findViewById(R.id.menu)!!, MotionEvent.ACTION_DOWN, 5)

        assertFalse(activity.isFinishing)
        assertNull(host.client)
    }

    @Test
    fun touchSendsTheBoundInputsEvents() {
        val trackpad = launch().get().findViewById<View>(R.id.trackpad)!!
        // Time 7 becomes the timestamp of every event below.
        touch(trackpad, MotionEvent.ACTION_DOWN, 7)

        val id = ProfileBindingUtils.TRACKPAD
        // The trackpad sends component 2 and then component 1 as true, and its position as a
        // vector, which is (−1, 1) at the corner. The list must match exactly, so nothing else is
        // sent.
        assertEquals(
            listOf(
                XrDeviceEvent(7, id, 2, true),
                XrDeviceEvent(7, id, 1, true),
                XrDeviceEvent(7, id, 5, XrVector2f(-1f, 1f))
            ),
            host.readEvents()
        )
    }

    @Test
    fun posesAreTurnedByTheHeadPoseUntilPause() {
        host.head = XrDevicePosef(0, yaw, XrVector3f())
        val controller = launch()
        readSensor(42)
        // The written rotation is head times sensor, with yaw on the left of pitch. The timestamp
        // comes from the sensor event.
        assertEquals(XrDevicePosef(42, XrQuaternionf.multiply(yaw, pitch), XrVector3f()), host.readPose())

        // After pause the client reports itself disconnected and ignores sensor events, so the
        // pose slot keeps time 42.
        controller.pause()
        readSensor(43)
        assertFalse(host.connected)
        assertEquals(42, host.readPose().timestamp)
    }

    @Test
    fun powerSwitchStopsAndStartsThePoseStream() {
        val controller = launch()
        val activity = controller.get()
        val power = activity.findViewById<CompoundButton>(R.id.power)!!

        // With the switch off, a pause and resume does not restart the stream. The pose memory is
        // never written, so its timestamp still reads 0.
        power.isChecked = false
        controller.pause().resume()
        readSensor(42)
        assertFalse(host.connected)
        assertEquals(0, host.readPose().timestamp)
        // the factory's own listener disabled the inputs
        assertFalse(activity.findViewById<View>(R.id.trigger)!!.isEnabled)

        // Turning the switch back on connects and streams at once, with no further resume.
        power.isChecked = true
        readSensor(43)
        assertTrue(host.connected)
        assertEquals(43, host.readPose().timestamp)
    }

    @Test
    fun hostHapticsVibrate() {
        launch()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

        // Reads the amplitude, as a fraction of full scale, of the single step segment that
        // ShadowVibrator recorded for the last effect.
        val amplitude = {
            (ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")
                .single() as StepSegment).amplitude
        }

        // A duration of 500 000 gives a 1 ms vibration. Amplitude 0.5 becomes 127 of 255, because
        // 0.5 · 255 = 127.5 is cut to 127.
        assertTrue(host.client!!.performHapticFeedback(500_000, 160f, 0.5f))
        assertEquals(1, vibrator.milliseconds)
        assertEquals(127 / 255f, amplitude(), 1e-6f)

        // A zero duration cancels the running vibration instead of starting one.
        host.client!!.performHapticFeedback(0, 160f, 0.5f)
        assertTrue(vibrator.isCancelled)
        assertFalse(vibrator.isVibrating)

        // out of range amplitudes: none, and full
        assertTrue(host.client!!.performHapticFeedback(2_000_000, 160f, 0f))
        // Amplitude 0 is still accepted but starts no vibration.
        assertFalse(vibrator.isVibrating)
        // Amplitude 2 is held at full scale, 255 of 255.
        assertTrue(host.client!!.performHapticFeedback(2_000_000, 160f, 2f))
        assertEquals(1f, amplitude(), 1e-6f)
    }

    @Suppress("DEPRECATION")
    @Test
    fun systemBarsHideOnResumeAndShowOnPause() {
        val controller = launch()
        val decor = controller.get().window.decorView
        // Other flags may be set as well, so only the hide-navigation bit is compared.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        controller.pause()
        // Pause clears every flag, not only the hide-navigation bit.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.systemUiVisibility)
    }

    @Test
    fun destroyUnregistersClosesAndUnbinds() {
        // Runs the full teardown in lifecycle order.
        launch().pause().stop().destroy()

        assertNull(host.client)
        // Host and client use one SharedMemory object here, so once the client closes it, reading
        // size from the host's reference throws.
        assertThrows(IllegalStateException::class.java) { host.poseMemory.size }
        // Exactly one service connection is unbound: the one to the host.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun bindingAComponentTheProfileLacksIsRejected() {
        // The activity is built but not set up, so the factory can be swapped before create runs.
        val controller = Robolectric.buildActivity(SpacesInputActivity::class.java)
        val activity = controller.get()
        val factory = HostControllerViewsFactory()
        // runs after Hilt's injection
        activity.addOnContextAvailableListener {
            // Delegates everything to the real factory except binding, which then also marks
            // component 4 on the menu's holder.
            activity.viewFactory = object : SpacesInputViewsFactory by factory {
                override fun assignViewBindings(viewHolders: MutableMap<Int, InputViewHolder>) {
                    factory.assignViewBindings(viewHolders)
                    viewHolders.getValue(ProfileBindingUtils.MENU).components[4] = true
                }
            }
        }

        // Create checks the bindings and throws rather than starting with a component that the
        // menu lacks.
        val error = assertThrows(IllegalArgumentException::class.java) { controller.create() }
        assertEquals("Invalid bindings", error.message)
    }
}
