/*
 * Binds to an input host service found by intent action and category, waits briefly for the
 * connection, and then acts as the app's channel to that host. Once connected it writes poses and
 * input events into shared memory obtained from the host. It also reads the head pose, reports
 * connection state and answers haptic requests through a registered callback binder. The host
 * reference is set in onServiceConnected and cleared in onServiceDisconnected, so every host call
 * first checks it for null. blockingBind must come first and unbind last.
 */
package com.qualcomm.qti.openxr.input.spaces.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.qualcomm.qti.openxr.input.data.DeviceSharedMemory
import com.qualcomm.qti.openxr.input.data.XrDeviceEvent
import com.qualcomm.qti.openxr.input.data.XrDevicePosef
import com.qualcomm.qti.openxr.input.data.XrQuaternionf
import com.qualcomm.qti.openxr.input.data.XrVector3f
import com.qualcomm.qti.openxr.input.spaces.ISpacesInputClient
import com.qualcomm.qti.openxr.input.spaces.ISpacesInputHost
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

class SpacesInputClient(private val context: Context) : ServiceConnection {
    companion object {
        const val TAG = "SpacesInputClient"
    }

    /**
     * True once bindService accepted the request; unbind runs only while it is set.
     */
    private var bound = false
    /**
     * API 31 and later get the default vibrator from VibratorManager; older levels use the
     * vibrator service directly.
     */
    private val vibratorService: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibratorManager =
            context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vibratorManager.defaultVibrator
    } else {
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    /**
     * blockingBind waits on this lock and condition, and onServiceConnected signals them once the
     * host is ready.
     */
    private val bindingLock = ReentrantLock()
    private val bindingCondition = bindingLock.newCondition()
    /**
     * Atomic because connection callbacks run on the binding executor thread while other methods
     * read it from the caller's thread.
     */
    private val hostRef: AtomicReference<ISpacesInputHost> = AtomicReference()
    private var deviceSharedMemory: DeviceSharedMemory?=null

    private fun querySpacesInputService(): Intent? {
        val pm = context.packageManager
        val queryIntent = Intent("com.qualcomm.qti.openxr.spaces.intent.action.BIND")
        queryIntent.addCategory("com.qualcomm.qti.openxr.spaces.intent.category.INPUT_HOST")
        val intentServiceInfos: List<ResolveInfo> = pm.queryIntentServices(queryIntent, 0)

        // When several services match, the first one resolved is bound through an explicit
        // component.
        if (intentServiceInfos.isEmpty()) {
            return null
        }

        return queryIntent.setComponent(
            ComponentName(
                intentServiceInfos[0].serviceInfo.packageName,
                intentServiceInfos[0].serviceInfo.name
            )
        )
    }

    fun blockingBind(): Boolean {
        val intent: Intent? = querySpacesInputService()
        if (intent == null) {
            Log.e(TAG, "Can not find service")
            return false
        }

        // Callbacks go to a separate executor, so the connection can arrive while the calling
        // thread is blocked in the wait below.
        bound = context.bindService(
            intent,
            Context.BIND_AUTO_CREATE,
            Executors.newSingleThreadExecutor(),
            this
        )
        bindingLock.lock()
        try {
            // The result comes from hostRef, not from the signal, so a connection that completes
            // before the wait starts still counts. With no connection, the call gives up after 2
            // seconds and returns false.
            bindingCondition.await(2000, TimeUnit.MILLISECONDS)
        } finally {
            bindingLock.unlock()
        }
        Log.d(TAG, "host: ${hostRef.get()}")
        return hostRef.get() != null
    }

    fun getHeadPose(): XrDevicePosef {
        val host = hostRef.get()
        if (host == null) {
            Log.w(TAG, "get head pose but host is null")
            // The fallback pose has timestamp 0, identity orientation and a default vector.
            return XrDevicePosef(
                0,
                XrQuaternionf.identity(),
                XrVector3f()
            )
        }
        // This is a call into the host and may also return null.
        var headPose = host.headPose
        if (headPose == null) {
            Log.w(TAG, "get head pose but host returns null")
            headPose = XrDevicePosef(
                0,
                XrQuaternionf.identity(),
                XrVector3f()
            )
        }
        return headPose
    }

    override fun onBindingDied(name: ComponentName?) {
        super.onBindingDied(name)
        Log.d(TAG, "onBindingDied component: $name")

    }

    override fun onNullBinding(name: ComponentName?) {
        super.onNullBinding(name)
        Log.d(TAG, "onNullBinding component: $name")
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        Log.d(TAG, "onServiceConnected component: $name")

        val host: ISpacesInputHost? = ISpacesInputHost.Stub.asInterface(service)
        Log.d(TAG, "host binder: $host")

        if (host != null) {
            // Shared memory is built and the client registered before hostRef is published and the
            // waiter signalled, so a true result from blockingBind means writes can go through.
            deviceSharedMemory = DeviceSharedMemory(
                0,
                host.poseSharedMemory,
                host.eventQueueSharedMemory
            )
            host.registerClient(client)
            hostRef.set(host)
            bindingLock.lock()
            try {
                bindingCondition.signal()
            } finally {
                bindingLock.unlock()
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.d(TAG, "onServiceDisconnected component: $name")

        // Only the host reference is cleared; afterwards setConnected does nothing and getHeadPose
        // returns the fallback pose.
        hostRef.set(null)
    }

    fun setConnected(connected: Boolean) {
        val host = hostRef.get()
        if (host != null) {
            host.onDeviceConnectionStateChanged(connected)
        }
    }

    fun unbind() {
        if (bound) {
            // Shared memory is closed and the client unregistered before the service is unbound.
            deviceSharedMemory?.close()
            hostRef.get()?.unregisterClient()
            context.unbindService(this)
            bound = false
        }
    }

    fun updateEvent(event: XrDeviceEvent) {
        if (deviceSharedMemory == null) {
            Log.w(TAG, "Cannot update event data, shared memory not ready")
        }
        // Each call writes a one-element list.
        deviceSharedMemory?.writeInputEvents(listOf(event))
    }

    fun updatePose(pose: XrDevicePosef) {
        if (deviceSharedMemory == null) {
            Log.w(TAG, "Cannot update pose data, shared memory not ready")
        }
        deviceSharedMemory?.writePose(pose)
    }

    /**
     * Callback object registered with the host, which calls it to request haptic feedback on this
     * device.
     */
    private val client: ISpacesInputClient = object : ISpacesInputClient.Stub() {
        override fun performHapticFeedback(
            durationNs: Long,
            frequency: Float,
            amplitude: Float
        ): Boolean {
            // Any running vibration is cancelled first, so a new request replaces it, and a zero
            // duration or amplitude just stops vibration.
            vibratorService.cancel()
            // An amplitude of 0.0 to 1.0 is scaled to 0 to 255 and truncated; for example, 0.5
            // becomes 127. Above 1.0 gives 255, and a scaled 0 or less gives no vibration.
            val scaledAmplitude = (255 * amplitude).toInt().coerceAtMost(255)
            if (durationNs > 0 && scaledAmplitude > 0) {
                var durationMs: Long =
                    TimeUnit.NANOSECONDS.toMillis(durationNs)
                // Durations under one millisecond truncate to 0 and are raised to 1; for example,
                // 500000 ns becomes 1 ms.
                if (durationMs == 0L) {
                    durationMs = 1
                }
                val vibrationEffect = VibrationEffect.createOneShot(
                    durationMs,
                    scaledAmplitude
                )
                vibratorService.vibrate(vibrationEffect)
            }
            // Returns true even when no vibration was started.
            return true
        }
    }
}
