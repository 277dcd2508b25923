/*
 * Stand-in for the XR runtime broker's content provider, another app on the device: a query of
 * its runtime path answers the runtime package it was given, in column package_name (no row
 * when it was given none).
 */
package com.qualcomm.qti.openxrruntime_broker

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.shadows.ShadowContentResolver

class RuntimeBrokerProvider(private val runtimePackage: String?) : ContentProvider() {
    companion object {
        /** Registers a new provider with Robolectric under the broker's authority. */
        fun install(runtimePackage: String?) = ShadowContentResolver.registerProviderInternal(
            "com.qualcomm.qti.openxrruntime_broker", RuntimeBrokerProvider(runtimePackage)
        )
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        if (uri.path != "/runtime") {
            return null
        }
        return MatrixCursor(arrayOf("package_name")).apply { runtimePackage?.let { addRow(arrayOf(it)) } }
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
