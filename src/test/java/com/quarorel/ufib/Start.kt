package com.quarorel.ufib

import android.app.Notification
import android.os.Process
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/**
 * The start (README): runs the app in Robolectric as Android would and plays the Flutter side,
 * with -Dmacs=mac1,mac2 -Dtimer=seconds -Denable=value; the device stand-in answers for each mac.
 */
class Start : Harness() {
    private var service: ServiceController<CustomForegroundService>? = null

    /** Plays Android: runs each service intent the app started, and destroys a service that stopped itself. */
    private fun runStartedServices() {
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            service = (service ?: Robolectric.buildService(CustomForegroundService::class.java).create()).withIntent(it).startCommand(0, 1)
        }
        service?.let { if (stopped(it)) it.destroy() }
    }

    @Test
    fun run() {
        val macs = System.getProperty("macs").split(",")
        val timer = System.getProperty("timer")?.toInt()
        val enable = System.getProperty("enable")?.toInt()
        val activity = openActivity()
        val devices = macs.associateWith { device(it) }
        val connected = callChannel(activity.get(), "connectToDevices", mapOf("macs" to macs))
        until { connected.isNotEmpty() }
        macs.forEach { callChannel(activity.get(), "startService", mapOf("mac" to it, "timer" to timer, "enable" to enable)) }
        runStartedServices()
        val notification = shadowOf(service!!.get()).lastForegroundNotification.extras
        val writes = if (timer == null || enable == null) 0 else if (timer > 0) 2 else 1
        until((timer ?: 0) + 5) { devices.values.all { it.writes.size >= writes } && (writes < 2 || stopped(service!!)) }
        runStartedServices()
        activity.pause().stop().destroy()
        runStartedServices()

        ShadowLog.getLogs().filter { it.tag in setOf(App.TAG, "BluetoothSingleton", "ForegroundService") }
            .forEach { println("${it.tag}: ${it.msg}") }
        println("Notification: ${notification.getCharSequence(Notification.EXTRA_TITLE)} - ${notification.getCharSequence(Notification.EXTRA_TEXT)}")
        devices.forEach { (mac, device) ->
            println("$mac received: " + device.writes.joinToString(", ", transform = ::hex))
        }
        println("Service stopped: ${stopped(service!!)}; process ended: ${ShadowProcess.wasKilled(Process.myPid())}")
    }
}
