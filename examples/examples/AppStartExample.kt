/*
 * Runs the app's start under Robolectric. It installs the input host and gives it a head pose,
 * then registers a rotation-vector sensor on the shadow sensor manager. Only then does it build
 * SpacesInputActivity, so both exist before the activity's lifecycle runs. It then presses and
 * releases the trigger view and prints the events the host read. Finally it sends one sensor
 * reading and prints the pose the host read.
 */
package examples

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.qualcomm.qti.openxr.input.data.XrDevicePosef
import com.qualcomm.qti.openxr.input.data.XrQuaternionf
import com.qualcomm.qti.openxr.input.data.XrVector3f
import com.qualcomm.qti.openxr.input.spaces.SpacesInputHost
import com.qualcomm.qti.openxr.input.spaces.client.SpacesInputActivity
import com.qualcomm.snapdragon.spaces.hostcontroller.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The app's start: Android (Robolectric) launches SpacesInputActivity with the stand-in input
 * host installed; one press of the trigger and one rotation-sensor reading, then what the host
 * read.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // install returns the host object this example keeps, so it can set the head pose and
        // later read back registration, connection, events and pose.
        val host = SpacesInputHost.install(app)
        // the head turned 90 degrees left, about y
        host.head = XrDevicePosef(0, XrQuaternionf(0f, 0.70710677f, 0f, 0.70710677f), XrVector3f())
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        // addSensor makes getDefaultSensor(TYPE_ROTATION_VECTOR) return this sensor, which is the
        // lookup SimplePoseProducer.initialize does.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensorManager.addSensor(sensor)

        // setup() runs create, start, postCreate, resume and visible, so the activity is fully up
        // before the trigger is touched.
        val activity = Robolectric.buildActivity(SpacesInputActivity::class.java).setup().get()
        println("host: client registered ${host.client != null}, device connected ${host.connected}")

        val trigger = activity.findViewById<View>(R.id.trigger)!!
        // Both events share the same down time, and the up is 100 ms later by event time, which
        // InputViewTouchListener passes on as the timestamp.
        val now = SystemClock.uptimeMillis()
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        trigger.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10f, 10f, 0))
        host.readEvents().forEach { println("host read event: $it") }

        // the phone pitched 90 degrees up, about x
        sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(floatArrayOf(0.70710677f, 0f, 0f, 0.70710677f)).build()
        )
        // If SimplePoseProducer handles this reading, getQuaternionFromVector yields w 0.7071, x
        // 0.7071, y 0, z 0, which becomes XrQuaternionf(0.7071, 0, 0, 0.7071).
        println("host read pose: ${host.readPose()}")
    }
}
