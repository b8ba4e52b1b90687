/*
 * Handles GATT events for a BLE TNC link and writes the results into shared state on BleTnc: the
 * connected flag, the TX/RX characteristic references and the onStatus callback. On connect it
 * starts service discovery. The discovery result finds the NUS service, stores both
 * characteristics, enables RX notifications and then sets connected. Notifications from RX are
 * passed to BleTnc.processIncoming, and a disconnect clears the flag and both characteristic
 * references.
 */
package com.zenvalin.aprsclient.data

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import com.zenvalin.aprsclient.AppLogger

class BleTncGattCallback : BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Only connected and disconnected states are handled, and the status argument is not
        // checked.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                AppLogger.i("BleTnc", "GATT connected, discovering services…")
                BleTnc.onStatus?.invoke("Connected, discovering services…")
                gatt.discoverServices()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                AppLogger.i("BleTnc", "GATT disconnected")
                BleTnc._connected.value = false
                // Both references stay null until services are discovered again after a reconnect.
                BleTnc.txChar = null; BleTnc.rxChar = null
                BleTnc.onStatus?.invoke("Disconnected")
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val service = gatt.getService(BleTnc.NUS_SERVICE_UUID)
        // Returns before _connected is set, so the flag is not made true for a device without the
        // service.
        if (service == null) {
            AppLogger.e("BleTnc", "NUS service not found — not a KISS BLE TNC?")
            BleTnc.onStatus?.invoke("⚠ NUS service not found. Check device supports Mobilinkd/KISS BLE.")
            gatt.disconnect(); return
        }
        BleTnc.txChar = service.getCharacteristic(BleTnc.NUS_TX_UUID)
        BleTnc.rxChar = service.getCharacteristic(BleTnc.NUS_RX_UUID)
        // Subscribe to RX notifications (TNC → app)
        BleTnc.rxChar?.let { rx ->
            gatt.setCharacteristicNotification(rx, true)
            // setCharacteristicNotification only enables local delivery, while writing the CCCD
            // asks the peripheral to send notifications. If the descriptor is missing, nothing is
            // written but setup carries on.
            rx.getDescriptor(BleTnc.CCCD_UUID)?.let { cccd ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // On API 33 and above the value is passed in the call. The older branch sets
                    // it on the descriptor first and then writes it.
                    gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                else {
                    @Suppress("DEPRECATION")
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(cccd)
                }
            }
        }
        // Set even when getCharacteristic returned null for TX or RX.
        BleTnc._connected.value = true
        AppLogger.i("BleTnc", "BLE TNC ready — NUS TX/RX chars found")
        BleTnc.onStatus?.invoke("✓ BLE TNC connected")
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in API 33")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, char: BluetoothGattCharacteristic) {
        // Callback used before API 33, which reads the value from the characteristic. A null value
        // returns without processing.
        if (char.uuid == BleTnc.NUS_RX_UUID) BleTnc.processIncoming(char.value ?: return)
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt, char: BluetoothGattCharacteristic, value: ByteArray
    ) {
        // Callback used on API 33 and above, which receives the bytes directly.
        if (char.uuid == BleTnc.NUS_RX_UUID) BleTnc.processIncoming(value)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, char: BluetoothGattCharacteristic, status: Int) {
        // Only failed writes are logged, and successful ones are silent.
        if (status != BluetoothGatt.GATT_SUCCESS) AppLogger.e("BleTnc", "TX write failed status=$status")
    }
}
