/*
 * Shares one BLE client and one container per device address across the app. Callers get a
 * container by address and connect through connectIfNotConnected. That method reuses a live
 * connection, queues the caller behind an attempt that is already running, or starts a new
 * attempt. Queued callers are replayed on the main thread after each attempt succeeds or fails.
 * Bytes are then written to one fixed characteristic over the live connection.
 */
package com.quarorel.ufib

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object BluetoothSingleton {

    private const val TAG = "BluetoothSingleton"

    private  const val KUBIC_RW_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb"

    /**
     * Built on first use of the object, so App must already be constructed or applicationContext()
     * throws.
     */
    val rxBleClient: RxBleClient = RxBleClient.create(App.applicationContext())

    // Read from Bluetooth and timer threads while start commands add to it on the main thread.
    val connections = CopyOnWriteArrayList<BluetoothContainer>()

    /**
     * Repeated lookups of one address return the same container, so every caller shares its
     * connection state.
     */
    fun findContainer(mac: String): BluetoothContainer {
        val existing = connections.find { element -> element.mac == mac }
        if (existing != null) {
            return existing
        }
        val container = BluetoothContainer(mac,rxBleClient.getBleDevice(mac))
        connections.add(container)
        return container
    }

    /**
     * Neither callback reports failures. The finish callback runs only if every entry connects,
     * and never for an empty list.
     */
    fun connectToDevices(macList: List<String>, connectionFinish: (() -> Unit)? = null) {
        val deviceWithConnectionList = ArrayList<BluetoothContainer>()
        macList.forEach { mac ->
            val bluetoothContainer = findContainer(mac)
            connectIfNotConnected(bluetoothContainer, haveConnection = {
                deviceWithConnectionList.add(it)
                connectionFinish?.let {
                    // Counts successful callbacks rather than distinct addresses. With the list
                    // ["A","A"], the second call is queued or reuses the connection, so the size
                    // still reaches 2.
                    if (deviceWithConnectionList.size == macList.size) {
                        it()
                    }
                }
            }, errorConnection = {

            })
        }

    }

    fun connectIfNotConnected(bluetoothContainer: BluetoothContainer, haveConnection: (bluetoothContainer: BluetoothContainer) -> Unit, errorConnection: () -> Unit) {
        if (bluetoothContainer.rxConnection != null) {
            haveConnection(bluetoothContainer)
        } else if (bluetoothContainer.establishConnectionSubscribe?.isDisposed == false) {
            // An attempt is already running: this caller asks again once it ends.
            bluetoothContainer.waitingCallers.add { connectIfNotConnected(bluetoothContainer, haveConnection, errorConnection) }
        } else {
            // The stored subscription lets later callers see a running attempt, because it is not
            // disposed yet. Passing false asks for a direct connection rather than auto-connect.
            bluetoothContainer.establishConnectionSubscribe = bluetoothContainer.rxBleDevice.establishConnection(false)
                    .subscribe({
                        Log.d(TAG, "Success get connection to ${bluetoothContainer.mac}")
                        bluetoothContainer.rxConnection = it
                        haveConnection(bluetoothContainer)
                        // Replayed callers now find rxConnection set and succeed at once.
                        askAgain(bluetoothContainer)
                    }, {
                        // Clearing the subscription makes the replayed callers start a fresh
                        // attempt instead of queueing again.
                        bluetoothContainer.disconnect()
                        Log.d(TAG, "Error get connection to ${bluetoothContainer.mac}, error message:${it.message}")
                        errorConnection()
                        askAgain(bluetoothContainer)
                    })
        }
    }

    /** On the main thread, where callers are added, so none is missed. */
    private fun askAgain(bluetoothContainer: BluetoothContainer) = Handler(Looper.getMainLooper()).post {
        // Copies the list and clears it before replaying, because a replayed caller may add itself
        // back when a new attempt is already running.
        val waiting = ArrayList(bluetoothContainer.waitingCallers)
        bluetoothContainer.waitingCallers.clear()
        waiting.forEach { it() }
    }

    /**
     * Writes only over a live connection. successWrite runs on confirmation, while write errors
     * are only logged.
     */
    fun writeCharacteristics(bluetoothContainer: BluetoothContainer, byteArray: ByteArray,successWrite: () -> Unit) {
        val rxConnection = bluetoothContainer.rxConnection
        if (rxConnection != null) {
            val writeCharacteristicSingle = rxConnection.writeCharacteristic(UUID.fromString(KUBIC_RW_CHARACTERISTIC), byteArray)
            if (writeCharacteristicSingle != null) {
                val writeCharacteristicDisposable = writeCharacteristicSingle.subscribe({
                    Log.d(TAG, "Characteristic device confirmed.")
                    successWrite()
                }, { throwable -> Log.d(TAG, "Error " + throwable.message) })
                if (writeCharacteristicDisposable != null) {
                    return
                }
            }
        }

        // Reached when there is no connection, or when the library returns null for the write or
        // the subscription.
        Log.d(TAG, "No rxConnection")
    }




}
