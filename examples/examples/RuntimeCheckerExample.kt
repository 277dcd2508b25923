/*
 * Exercises RuntimeChecker under Robolectric against a runtime package that is made to look
 * installed. The shadow package manager gets the package's info, its requested permissions and a
 * launcher activity, and the shadow app-op service allows its overlay. The example prints the
 * three checks, then asks for the camera permission and prints the dialog that appears. It presses
 * the dialog's positive button and prints the activity that was started and whether the caller is
 * finishing. The broker is installed first, so RuntimeChecker resolves this same package name.
 */
package examples

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.qualcomm.qti.openxrruntime_broker.RuntimeBrokerProvider
import com.qualcomm.snapdragon.spaces.serviceshelper.RuntimeChecker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * An XR app with RuntimeChecker: the runtime is a package installed here, with the camera
 * permission granted and the overlay app-op allowed; the broker is the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class RuntimeCheckerExample {
    @Test
    fun run() {
        val runtimePackage = "com.example.xr.runtime"
        RuntimeBrokerProvider.install(runtimePackage)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val packageManager = shadowOf(activity.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = runtimePackage
            // This uid must match the uid given to setMode below, because app-op modes are looked
            // up by uid and package together.
            applicationInfo = ApplicationInfo().apply { packageName = runtimePackage; uid = 10123 }
            requestedPermissions = arrayOf("android.permission.CAMERA", "android.permission.SYSTEM_ALERT_WINDOW")
            // The flags pair with requestedPermissions by index: CAMERA is granted, while
            // SYSTEM_ALERT_WINDOW is requested but not granted.
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED, 0)
        })
        // The activity plus a MAIN/LAUNCHER intent filter let a launcher-intent query for the
        // package find it.
        val launcher = ComponentName(runtimePackage, "$runtimePackage.MainActivity")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        shadowOf(activity.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, 10123, runtimePackage, AppOpsManager.MODE_ALLOWED)

        println("installed: ${RuntimeChecker.CheckInstalled(activity, activity)}")
        println("camera permission: ${RuntimeChecker.CheckCameraPermissions(activity)}")
        println("overlay permission: ${RuntimeChecker.CheckOverlayPermissions(activity)}")

        println("camera request shown: ${RuntimeChecker.RequestCameraPermissions(activity, null)}")
        // getLatestAlertDialog returns the most recently shown AlertDialog in this test.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("dialog: ${shadowOf(dialog).title} / ${shadowOf(dialog).message}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Work the click posts runs only when the main looper idles, so this must come before the
        // started intent and the finishing flag are read.
        ShadowLooper.idleMainLooper()
        // nextStartedActivity removes and returns the next intent the activity started, or null if
        // there is none.
        println("started: ${shadowOf(activity).nextStartedActivity}, finishing: ${activity.isFinishing}")
    }
}
