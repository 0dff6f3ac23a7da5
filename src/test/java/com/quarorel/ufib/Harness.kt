package com.quarorel.ufib

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

private var macsGiven = 0

/** What the tests and the start share: Android (Robolectric), the device stand-in and the Dart side's place. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun turnOnBluetooth() {
        // RxAndroidBle keeps the adapter it saw first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** BluetoothSingleton and the flags outlive each test: ends what it left running. */
    @After
    fun endLeftovers() {
        BluetoothSingleton.connections.forEach {
            it.stateConnectionInForegroundServiceSubscribe?.dispose()
            it.disconnect()
        }
        BluetoothSingleton.connections.clear()
        MainActivity.isRunNow = false
        CustomForegroundService.isRunNow = false
    }

    /** A mac of this test's own: RxAndroidBle keeps its devices between tests. */
    fun newMac() = "AA:00:00:00:00:%02X".format(++macsGiven)

    fun device(mac: String) = DeviceStandIn(BluetoothSingleton.findContainer(mac).rxBleDevice.bluetoothDevice)

    /** Polls [condition] with the main looper running, until it holds or [seconds] pass. */
    fun until(seconds: Int = 5, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return true
    }

    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    fun openActivity() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Calls MainActivity's channel from the Dart side's place; its answers land in the returned list. */
    fun callChannel(activity: MainActivity, method: String, arguments: Map<String, Any?>? = null) = CopyOnWriteArrayList<String>().also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.deliverFromDart("com.quarorel.ufib/bluetooth", MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { it.add("success") }
                override fun notImplemented() { it.add("notImplemented") }
            })
    }

    fun startService(intent: Intent) = Robolectric.buildService(CustomForegroundService::class.java, intent).create().startCommand(0, 1)

    fun stopped(controller: ServiceController<CustomForegroundService>) = shadowOf(controller.get()).isStoppedBySelf

    fun switchIntent(mac: String, timer: Int?): Intent = Intent(app, CustomForegroundService::class.java)
        .putExtra(CustomForegroundService.EXTRA_MAC, mac).putExtra(CustomForegroundService.EXTRA_ENABLE, 1)
        .apply { timer?.let { putExtra(CustomForegroundService.EXTRA_TIMER_IN_SECONDS, it) } }
}
