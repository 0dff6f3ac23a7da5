/*
 * Keeps a foreground service alive while Bluetooth LE devices run on countdown timers.
 * onStartCommand reads a MAC, a timer in seconds and an enable value from the intent, connects
 * through BluetoothSingleton, and writes a four-byte command whose first byte is the enable value.
 * When the timer is positive, a coroutine later writes the same command with a zero first byte.
 * Each device's timer job and connection-state subscription are stored on its BluetoothContainer,
 * which BluetoothSingleton.connections also exposes. tryFinishService stops the service once no
 * container has an active timer job.
 */
package com.quarorel.ufib

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log

import androidx.core.app.NotificationCompat

import com.polidea.rxandroidble2.RxBleConnection

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CustomForegroundService : Service() {
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var bluetoothManager: BluetoothManager

    override fun onCreate() {
        super.onCreate()
        // Set here and cleared in onDestroy, so other classes can read from the companion whether
        // an instance is alive.
        isRunNow = true

        Log.d(TAG, "onCreate CustomForegroundService")

        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        val notification = buildNotification()

        // Runs once per service instance, before any onStartCommand, so the service is in the
        // foreground before connection work begins.
        startForeground(ONGOING_NOTIFICATION_ID, notification)
    }

    private fun buildNotification(): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val channelId: String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(NOTIFICATION_CHANEL_ID, CHANNEL_NAME)
            } else {
                // If earlier version channel ID is not used
                ""
            }

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getText(R.string.notification_title))
            .setContentText(getString(R.string.notification_message))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setTicker(getText(R.string.ticker_text))
            .setContentIntent(pendingIntent)
            .build()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")

        // A finish request only re-checks the timers and does no connection work.
        if (intent.getBooleanExtra(TRY_FINISH, false)) {
            tryFinishService()
        } else {
            val mac = intent.getStringExtra(EXTRA_MAC)
            // Missing extras default to -1, so any -1 rejects the request. A timer of 0 passes
            // this check, but writeCharacteristics then starts no timer, so the written state
            // stays with no later off command.
            val timer = intent.getIntExtra(EXTRA_TIMER_IN_SECONDS, -1)
            val enable = intent.getIntExtra(EXTRA_ENABLE, -1)

            Log.d(TAG, "Try connecting to device with mac: $mac")
            Log.d(TAG, "Timer value: $timer")
            Log.d(TAG, "Enable: $enable")

            if (mac != null && timer != -1 && enable != -1) {

                val container = BluetoothSingleton.findContainer(mac)

                // The second callback cancels this container's pending timer before trying to
                // finish, so checkAllTimerFinish no longer counts it.
                BluetoothSingleton.connectIfNotConnected(
                    container,
                    {
                        hasConnection(it, timer, enable)
                    },
                    {
                        container.timerJob?.cancel()
                        tryFinishService()
                    })
            } else {
                Log.d(TAG, "Parameters is invalid")
            }


        }

        // If we get killed, after returning from here, don't restart
        return START_NOT_STICKY
    }

    private fun hasConnection(bluetoothContainer: BluetoothContainer, timer: Int, enable: Int) {
        writeCharacteristics(bluetoothContainer, timer, enable)
    }

    private fun writeCharacteristics(
        bluetoothContainer:BluetoothContainer,
        timer: Int,
        enable: Int
    ) {
        // toByte keeps only the low 8 bits; for example, enable 257 is sent as 1, and 255 becomes
        // the signed byte -1 (0xFF).
        BluetoothSingleton.writeCharacteristics(
            bluetoothContainer,
            byteArrayOf(
                enable.toByte(),
                255.toByte(),
                0,
                125
            ),
            {
                // Runs after the write, and only a positive timer installs the disconnect watcher
                // and the off timer.
                if (timer > 0) {

                    // Disposing the previous watcher keeps repeated starts for the same device
                    // from stacking observers.
                    bluetoothContainer.stateConnectionInForegroundServiceSubscribe?.dispose()
                    bluetoothContainer.stateConnectionInForegroundServiceSubscribe =
                        bluetoothContainer.rxBleDevice
                            .observeConnectionStateChanges()
                            .subscribe(
                                { rxBleConnectionState: RxBleConnection.RxBleConnectionState ->
                                    if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTING
                                        || rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED
                                    ) {
                                        // The timer job is not cancelled here, so if it is still
                                        // active, tryFinishService leaves the service running
                                        // until the job ends.
                                        bluetoothContainer.disconnect()
                                        tryFinishService()
                                    }
                                }
                            ) { throwable ->
                                Log.d(
                                    TAG, "Error state Connection In Foreground ServiceSubscribe error: ${
                                        throwable
                                            .message
                                    }"
                                )
                            }

                    runTimer(bluetoothContainer, timer)
                }
            }
        )
    }

    internal fun runTimer(bluetoothContainer: BluetoothContainer, timer: Int) {
        // A start again for the same device replaces its running timer.
        bluetoothContainer.timerJob?.cancel()
        // The job lives in GlobalScope, not the service, so it is cancelled explicitly in
        // onDestroy, in the connect callback and on restart. The Long literal keeps large timers
        // from overflowing Int; for example, 30 gives a delay of 30000 ms.
        bluetoothContainer.timerJob = GlobalScope.launch {
            delay(timer * 1000L)

            // The watcher is removed before the off command, so a disconnect that follows does not
            // run its disconnect and finish path.
            bluetoothContainer.stateConnectionInForegroundServiceSubscribe?.dispose()

            BluetoothSingleton.writeCharacteristics(
                bluetoothContainer,
                byteArrayOf(
                    0,
                    255.toByte(),
                    0,
                    125
                ),
                {
                    Log.d(TAG, "Off device after timer.")

                    tryFinishService()

                })
        }
    }

    internal fun tryFinishService() {
        // With an empty connections list the check passes, so the service stops immediately.
        if (checkAllTimerFinish()) {
            stopSelf()

            // The process is killed only when MainActivity reports it is not running; otherwise
            // stopping the service is enough.
            if(!MainActivity.isRunNow){
                Process.killProcess(Process.myPid())
            }
        }
    }

    private fun checkAllTimerFinish() :Boolean{
        for (connection in BluetoothSingleton.connections) {
            // A null job and a completed or cancelled job both count as finished.
            if (connection.timerJob != null && connection.timerJob!!.isActive) {
                return false
            }
        }

        return true
    }

    override fun onDestroy() {
        for (connection in BluetoothSingleton.connections) {
            // Connections are dropped only when the activity is not running, so an open activity
            // keeps its devices connected. Timers are cancelled in every case.
            if(!MainActivity.isRunNow){
               connection.establishConnectionSubscribe?.dispose()
            }
            connection.timerJob?.cancel()
        }

        isRunNow = false

        super.onDestroy()
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val chan = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    companion object {
        /**
         * Read by MainActivity and written only by this service's lifecycle methods.
         */
        var isRunNow = false

        private const val TAG: String = "ForegroundService"

        private const val CHANNEL_NAME: String = "UFIB Foreground service"

        private const val ONGOING_NOTIFICATION_ID = 375

        private const val NOTIFICATION_CHANEL_ID = "ufib_foreground_service_id"

        /**
         * The caller must supply all three extras, MAC, timer and enable, for a start request to
         * be accepted.
         */
        const val EXTRA_MAC: String = "extra_mac"
        const val EXTRA_TIMER_IN_SECONDS: String = "extra_timer_in_seconds"
        const val EXTRA_ENABLE: String = "extra_enable"

        const val TRY_FINISH: String = "try_finish"
    }
}
