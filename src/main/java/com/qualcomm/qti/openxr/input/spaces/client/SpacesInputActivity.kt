/*
 * Presents a touch-screen controller and forwards its input to an input host. It binds a
 * SpacesInputClient and attaches a touch listener to each bound view whose enabled components send
 * events through the client. It also streams a sensor-derived device pose, rotated by the host's
 * head pose. onCreate must bind the client before it wires the handlers and the pose observer,
 * because both call into that client. After that, onResume and onPause start and stop the pose
 * stream and report connection state, with the power switch able to keep it off.
 */
package com.qualcomm.qti.openxr.input.spaces.client

import android.content.Context
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import android.widget.CompoundButton
import androidx.activity.ComponentActivity
import com.qualcomm.qti.openxr.input.data.XrDeviceEvent
import com.qualcomm.qti.openxr.input.data.XrDevicePosef
import com.qualcomm.qti.openxr.input.data.XrQuaternionf
import com.qualcomm.qti.openxr.input.data.XrVector2f
import com.qualcomm.qti.openxr.input.data.fusion.PoseProducer
import com.qualcomm.qti.openxr.input.data.fusion.SimplePoseProducer
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(ComponentActivity::class)
class SpacesInputActivity : Hilt_SpacesInputActivity() {
    companion object {
        const val TAG = "SpacesInputActivity"
    }

    /**
     * Filled by Hilt and used from onCreate onward for the layout, view bindings, power switch and
     * fullscreen preference.
     */
    @Inject
    lateinit var viewFactory: SpacesInputViewsFactory

    private lateinit var systemUiController: SystemUiController
    private lateinit var poseProducer: PoseProducer
    private lateinit var inputClient: SpacesInputClient
    /**
     * Assigned only in startPoseProducer, and the pose observer reads it, so poses must not be
     * delivered before the first start or the lateinit read throws.
     */
    private lateinit var headPose: XrDevicePosef

    /**
     * The four send helpers differ only in component id and value type; each builds one event and
     * hands it to updateEvent, which drops it with a warning while shared memory is not ready.
     */
    private fun sendClickEvent(ts: Long, identifier: Int, value: Boolean) {
        val clickEvent = XrDeviceEvent.Builder()
            .setTimestamp(ts)
            .setIdentifier(identifier)
            .setComponent(1)
            .setValue(value)
            .build()
        inputClient.updateEvent(clickEvent)
    }

    private fun sendTouchEvent(ts: Long, identifier: Int, value: Boolean) {
        val touchEvent = XrDeviceEvent.Builder()
            .setTimestamp(ts)
            .setIdentifier(identifier)
            .setComponent(2)
            .setValue(value)
            .build()
        inputClient.updateEvent(touchEvent)
    }

    private fun sendValueEvent(ts: Long, identifier: Int, value: Float) {
        val triggerValueEvent = XrDeviceEvent.Builder()
            .setTimestamp(ts)
            .setIdentifier(identifier)
            .setComponent(4)
            .setValue(value)
            .build()
        inputClient.updateEvent(triggerValueEvent)
    }

    private fun sendXYScalarEvent(ts: Long, identifier: Int, vx: Float, vy: Float) {
        val stickEvent = XrDeviceEvent.Builder()
            .setTimestamp(ts)
            .setIdentifier(identifier)
            .setComponent(5)
            .setValue(XrVector2f(vx, vy))
            .build()
        inputClient.updateEvent(stickEvent)
    }

    private fun setupPoseProducer() {
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // 90 Hz IMU update rate
        poseProducer = SimplePoseProducer(sensorManager, 90)
        // A failed initialization is only logged; the producer is still observed and later
        // started.
        if (!poseProducer.initialize()) {
            Log.e(TAG, "Failed to initialize pose producer")
        }

        // Each sensor pose is changed in place so that its orientation becomes the head
        // orientation times the sensor orientation. The device pose therefore follows the head
        // pose captured at the most recent start, not one fetched per sample.
        poseProducer.addObserver { _, pose ->
            val newPose = pose as XrDevicePosef
            newPose.orientation =
                XrQuaternionf.multiply(headPose.orientation, newPose.orientation)
            inputClient.updatePose(newPose)
        }
    }

    /**
     * The head pose is read before the producer starts so the observer never sees a stale or unset
     * value on the first sample.
     */
    private fun startPoseProducer() {
        inputClient.setConnected(true)
        headPose = inputClient.getHeadPose()
        poseProducer.start()
    }

    private fun stopPoseProducer() {
        inputClient.setConnected(false)
        poseProducer.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(viewFactory.inflate(this))
        inputClient = SpacesInputClient(this)
        // The Boolean result is ignored; with no host, later client calls log and do nothing, and
        // getHeadPose returns a fallback pose.
        inputClient.blockingBind()

        // Let's use Microsoft Mixed Reality Motion profile as a sample
        val profile = ProfileBindingUtils.MICROSOFT_MIXED_REALITY_PROFILE

        // fill viewHolders with components as initial state
        val viewHolders: MutableMap<Int, InputViewHolder> = mutableMapOf()
        // Every component id of each profile entry starts marked false, and only components that
        // are true after assignViewBindings get a handler below.
        for (binding in profile) {
            viewHolders.put(
                binding.key,
                // add components to viewHolder in an arbitrary order
                InputViewHolder(components = binding.value.associateWith { false } as MutableMap<Int, Boolean>)
            )
        }
        viewFactory.assignViewBindings(viewHolders)

        // Verify the default UI assignment is a valid one.
        if (!ProfileBindingUtils.isValid(viewHolders)) {
            // Throwing here aborts activity creation rather than running with bindings that fail
            // the profile check.
            throw IllegalArgumentException("Invalid bindings")
        }

        // One listener is built per view, keyed by the holder's key, and each enabled component
        // installs one handler on it; every handler returns true.
        viewHolders.forEach {
            // skip component bindings with no view provided
            if (it.value.view == null) {
                return@forEach
            }
            val components = it.value.components
            val touchListener = InputViewTouchListener(it.key)
            it.value.view?.setOnTouchListener(touchListener)
            for (component in components) {
                if (component.value == false) {
                    continue
                }
                // Ids other than 1, 2, 4 and 5 leave the listener without a handler for that
                // component.
                when (component.key) {
                    // touch
                    2 -> touchListener.touchHandler =
                        { ts, identifier, value ->
                            sendTouchEvent(ts, identifier, value)
                            true
                        }

                    // click
                    1 -> touchListener.clickHandler =
                        { ts, identifier, value ->
                            sendClickEvent(ts, identifier, value)
                            true
                        }

                    // value
                    4 -> touchListener.valueHandler =
                        { ts, identifier, value ->
                            sendValueEvent(ts, identifier, value)
                            true
                        }

                    // xy scalar
                    5 -> touchListener.xyScalarHandler =
                        { ts, identifier, x, y ->
                            sendXYScalarEvent(ts, identifier, x, y)
                            true
                        }

                    // no default
                }
            }
        }

        // replace the listener for power switch

        val powerSwitch = viewFactory.power()
        // The switch's current private listener is read by reflection so that the replacement can
        // still forward to it after starting or stopping the pose stream.
        if (null != powerSwitch) {
            val field = CompoundButton::class.java.getDeclaredField("mOnCheckedChangeListener")
            field.setAccessible(true)
            val listener = field.get(powerSwitch)
            powerSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    startPoseProducer()
                } else {
                    stopPoseProducer()
                }
                (listener as CompoundButton.OnCheckedChangeListener?)?.onCheckedChanged(
                    buttonView,
                    isChecked
                )
            }
        }

        systemUiController = SystemUiController(window.decorView)
        // This runs last because the observer it registers uses inputClient.
        setupPoseProducer()
    }

    override fun onDestroy() {
        super.onDestroy()
        inputClient.unbind()
    }

    override fun onPause() {
        super.onPause()
        // Pausing reports the device as disconnected and stops the sensor stream, and resuming
        // reverses both unless the power switch is off.
        stopPoseProducer()
        // In fullscreen mode the system bars are shown while paused and hidden again on resume.
        if (viewFactory.requestFullscreen()) {
            systemUiController.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // A power switch left off keeps the stream stopped.
        if (viewFactory.power()?.isChecked != false) {
            startPoseProducer()
        }
        if (viewFactory.requestFullscreen()) {
            systemUiController.hideAutomatically()
        }
    }
}
