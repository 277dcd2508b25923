/*
 * Hilt generates Hilt_HostControllerApplication, the base class that sets up injection for the
 * app.
 */
package com.qualcomm.snapdragon.spaces.hostcontroller

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class HostControllerApplication : Hilt_HostControllerApplication()
