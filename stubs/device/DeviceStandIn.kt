// Stand-in for the Bluetooth LE device whose characteristic 0000fff2-... the app writes, played on
// Robolectric's Bluetooth shadows (test class path only); RxAndroidBle stays the real library.
package com.quarorel.ufib

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

class DeviceStandIn(private val device: BluetoothDevice) {
    /** Whether the next connection is accepted or refused. */
    @Volatile var accepts = true

    /** While true, writes wait unconfirmed. */
    @Volatile var holdConfirmations = false

    /** Every write received, in order. */
    val writes = CopyOnWriteArrayList<ByteArray>()

    @Volatile private var gatt: BluetoothGatt? = null
    private val radio = Executors.newSingleThreadScheduledExecutor()

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            this.gatt = gatt
            val shadow = shadowOf(gatt)
            val service = BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            shadow.addDiscoverableService(service)
            shadow.gattCallback = Link(shadow.gattCallback)
            later {
                if (accepts) shadow.notifyConnection(device.address)
                else shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
            }
        }
    }

    /** Drops the link, as a device going out of range. */
    fun dropLink() = later { shadowOf(gatt).notifyDisconnection(device.address) }

    // A connection interval later, as a device answers.
    private fun later(action: () -> Unit) {
        radio.schedule(Runnable(action), 20, TimeUnit.MILLISECONDS)
    }

    private fun confirm(action: () -> Unit) {
        later { if (holdConfirmations) confirm(action) else action() }
    }

    /** Passes the link's events on to the app; records each write and confirms it later. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            writes.add(characteristic.value.copyOf())
            confirm { app.onCharacteristicWrite(gatt, characteristic, status) }
        }
    }
}
