/*
 * Gathers BLE scan results into BleTnc._devices, keeping one entry per device address, and reports
 * scan failures through the log and BleTnc.onStatus.
 */
package com.zenvalin.aprsclient.data

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.zenvalin.aprsclient.AppLogger

class BleTncScanCallback : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val current = BleTnc._devices.value.toMutableList()
        // Only the first result per address is kept, and later results for it are ignored. A new
        // list is assigned rather than mutating the old one.
        if (current.none { it.device.address == result.device.address }) {
            current += result; BleTnc._devices.value = current
            AppLogger.d("BleTnc", "Found BLE device: ${result.device.name ?: result.device.address}")
        }
    }
    override fun onScanFailed(errorCode: Int) {
        AppLogger.e("BleTnc", "BLE scan failed: $errorCode")
        BleTnc.onStatus?.invoke("BLE scan failed (code $errorCode)")
    }
}
