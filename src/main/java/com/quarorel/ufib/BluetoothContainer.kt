/*
 * Holds the Bluetooth state for one device address: the device handle, the live connection once
 * made, the running connection subscription and a timer job.
 */
package com.quarorel.ufib

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Job

data class BluetoothContainer(
        val mac: String,
        val rxBleDevice: RxBleDevice
) {
    var rxConnection: RxBleConnection? = null
    var timerJob: Job? = null
    var establishConnectionSubscribe: Disposable? = null
    var stateConnectionSubscribe: Disposable? = null
    var stateConnectionInForegroundServiceSubscribe: Disposable? = null

    /** Callers that asked while a connection attempt was running; each asks again once it ends. */
    val waitingCallers = ArrayList<() -> Unit>()

    /**
     * Clears only the connection, the timer and the connection attempt. The two state
     * subscriptions and any waiting callers are kept.
     */
    fun disconnect() {
        rxConnection = null
        timerJob?.cancel()
        // Disposing this subscription is what closes the link in RxAndroidBle, not just the
        // clearing of rxConnection.
        establishConnectionSubscribe?.dispose()
        establishConnectionSubscribe = null
    }
}
