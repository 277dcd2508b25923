/*
 * Exercises RuntimeChecker's static checks against packages installed in Robolectric's package
 * manager and a broker provider registered with its content resolver. The runtime is found under
 * the broker's package or a fixed default or legacy name. Tests then read its camera grant and
 * overlay app op, and drive the request and older-runtime dialogs. Each dialog shows only once
 * while open, finishes the activity on its exit buttons, and may launch the runtime or overlay
 * settings. RuntimeChecker keeps the found package and its dialog flags in static fields, so these
 * are cleared before each test and between loop passes.
 */
package com.qualcomm.snapdragon.spaces.serviceshelper

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import com.qualcomm.qti.openxrruntime_broker.RuntimeBrokerProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RuntimeCheckerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val packages = shadowOf(activity.packageManager)
    /**
     * Text for the older-runtime dialog; the tests only click its two buttons.
     */
    private val options = SimpleDialogOptions().apply {
        Title = "Older runtime"
        Message = "Update it?"
        PositiveButtonText = "Continue"
        NegativeButtonText = "Quit"
    }

    @Before
    fun resetStaticState() {
        // Static fields outlive a test instance. Left alone, a cached package or a set dialog flag
        // would skip lookups or suppress dialogs in later tests.
        ReflectionHelpers.setStaticField(RuntimeChecker::class.java, "_foundPackageID", null)
        listOf("_isDisplayingOverlayAlert", "_isCameraPermissionsAlert", "_isOrcAlert").forEach {
            ReflectionHelpers.setStaticField(RuntimeChecker::class.java, it, false)
        }
    }

    /**
     * Installs a package with uid 10123 that requests the camera and overlay permissions.
     * cameraFlags sets the camera grant, while the overlay flag stays 0 because the overlay grant
     * is read from app ops.
     */
    private fun install(name: String, cameraFlags: Int = 0) {
        packages.installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; uid = 10123 }
            requestedPermissions = arrayOf("android.permission.CAMERA", "android.permission.SYSTEM_ALERT_WINDOW")
            requestedPermissionsFlags = intArrayOf(cameraFlags, 0)
        })
    }

    private fun clickLatestDialog(button: Int) {
        // The click is handled through a message on the main looper, so the looper is idled before
        // its effects are asserted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun installedUnderTheBrokersDefaultOrLegacyName() {
        // With neither a provider nor a package, the runtime is not found.
        assertFalse(RuntimeChecker.CheckInstalled(activity, activity))
        for (name in listOf("com.example.xr.runtime", "com.qualcomm.qti.spaces.services", "com.qualcomm.qti.openxrruntime")) {
            // Clears the cached package so each name is looked up afresh.
            resetStaticState()
            // The broker names a package of its own. Installing that package, or either fixed
            // name, is enough on its own.
            RuntimeBrokerProvider.install("com.example.xr.runtime")
            install(name)
            assertTrue(name, RuntimeChecker.CheckInstalled(activity, activity))
            // Removed so that the next pass finds only its own name.
            packages.deletePackage(name)
        }
    }

    @Test
    fun missingRuntimeShowsTheQuitDialogThatFinishes() {
        val options = DialogOptions().apply { Title = "No runtime"; Message = "Install it"; QuitButtonTitle = "Quit" }

        // With no runtime the check fails and shows a dialog that carries the given title.
        assertFalse(RuntimeChecker.CheckInstalledWithDialog(activity, activity, options))
        assertEquals("No runtime", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The negative button is the quit button here, and it finishes the activity.
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun packageAndPermissionChecksReadTheRuntimesGrants() {
        install("com.qualcomm.qti.openxrruntime")
        // Only the legacy name is installed, so that is the package found.
        assertEquals("com.qualcomm.qti.openxrruntime", RuntimeChecker.CheckPackage(activity)!!.packageName)
        // Camera flags of 0 mean the permission is requested but not granted.
        assertFalse(RuntimeChecker.CheckCameraPermissions(activity))

        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        for ((mode, granted) in listOf(AppOpsManager.MODE_DEFAULT to false, AppOpsManager.MODE_ALLOWED to true)) {
            // The overlay check reads the runtime's uid and package from app ops. MODE_ALLOWED
            // counts as granted, MODE_DEFAULT does not.
            appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, 10123, "com.qualcomm.qti.openxrruntime", mode)
            assertEquals(granted, RuntimeChecker.CheckOverlayPermissions(activity))
        }

        // the default package comes before the legacy one
        install("com.qualcomm.qti.spaces.services", PackageInfo.REQUESTED_PERMISSION_GRANTED)
        assertTrue(RuntimeChecker.CheckCameraPermissions(activity))
    }

    @Test
    fun cameraRequestShowsOnceAndOpensTheRuntime() {
        install("com.qualcomm.qti.spaces.services")
        val launcher = ComponentName("com.qualcomm.qti.spaces.services", "com.qualcomm.qti.spaces.services.Main")
        // The runtime needs a launcher activity for the positive button to open.
        packages.addActivityIfNotPresent(launcher)
        packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        // The first request shows the permissions dialog and returns true.
        assertTrue(RuntimeChecker.RequestCameraPermissions(activity, null))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("OpenXR Runtime permissions", shadowOf(dialog).title)
        // A second request while the dialog shows returns true and opens no new dialog.
        assertTrue(RuntimeChecker.RequestCameraPermissions(activity, null))
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())

        // Negative dismisses the dialog and clears the flag, so the next request shows a fresh
        // one.
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        RuntimeChecker.RequestCameraPermissions(activity, null)
        // Positive launches the runtime's launcher activity and finishes this one.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(launcher, shadowOf(activity).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun overlayRequestShowsOnceAndOpensTheOverlaySettings() {
        install("com.qualcomm.qti.spaces.services")

        assertTrue(RuntimeChecker.RequestOverlayPermissions(activity, null))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Its positive button reads Configure.
        assertEquals("Configure", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertTrue(RuntimeChecker.RequestOverlayPermissions(activity, null))
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())

        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        RuntimeChecker.RequestOverlayPermissions(activity, null)
        // Positive opens the overlay settings for the runtime's package as a package: URI, then
        // finishes.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
        assertEquals("package:com.qualcomm.qti.spaces.services", started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun olderRuntimeDialogContinuesOrQuits() {
        install("com.qualcomm.qti.spaces.services")

        assertTrue(RuntimeChecker.ShowOlderRuntimeDialog(activity, options))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(RuntimeChecker.ShowOlderRuntimeDialog(activity, options))
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())

        // Positive continues with the older runtime, and the activity keeps running.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.isFinishing)
        RuntimeChecker.ShowOlderRuntimeDialog(activity, options)
        // Negative quits and finishes the activity.
        clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun requestsAreRefusedWithoutTheRuntime() {
        // Without a runtime every request returns false and no dialog is ever shown.
        assertFalse(RuntimeChecker.RequestCameraPermissions(activity, null))
        assertFalse(RuntimeChecker.RequestOverlayPermissions(activity, null))
        assertFalse(RuntimeChecker.ShowOlderRuntimeDialog(activity, options))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
