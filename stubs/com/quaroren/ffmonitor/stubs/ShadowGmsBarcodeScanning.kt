/*
 * The scanner that getClient returns opens no camera: each scan returns an already completed task
 * holding a QR code, built on a proxied BarcodeSource, with the ffmonitor.qr text, or a cancelled
 * task when that property is unset.
 */
package com.quaroren.ffmonitor.stubs

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services' code scanner and the phone's camera, device parts that
 * Robolectric lacks. src/test/resources/robolectric.properties installs it for the host side (the
 * start and the tests), never for the app. startScan answers with a QR code whose text is the one
 * held in front of the camera: the system property ffmonitor.qr, read at each scan. With none, the
 * scan is cancelled, as when the user leaves the scanner.
 */
@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
            override fun startScan(): Task<Barcode> {
                val text = System.getProperty("ffmonitor.qr") ?: return Tasks.forCanceled()
                val source = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                    when (method.name) {
                        "getRawValue", "getDisplayValue" -> text
                        "getRawBytes" -> text.toByteArray()
                        "getFormat" -> Barcode.FORMAT_QR_CODE
                        "getValueType" -> Barcode.TYPE_TEXT
                        else -> null
                    }
                } as BarcodeSource
                return Tasks.forResult(Barcode(source))
            }

            override fun getOptionalFeatures(): Array<Feature> = emptyArray()
        }
    }
}
