package com.quarorel.ufib

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : Harness() {

    @Test
    fun runsWhileOpenAndAsksRunningServiceToFinishOnClose() {
        val activity = openActivity()
        assertTrue(MainActivity.isRunNow)
        Robolectric.buildService(CustomForegroundService::class.java).create()
        activity.pause().stop().destroy()
        assertFalse(MainActivity.isRunNow)
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra(CustomForegroundService.TRY_FINISH, false))
    }

    @Test
    fun startServiceReachesServiceWithTheGivenValuesOnly() {
        val activity = openActivity().get()
        val mac = newMac()
        assertEquals(listOf("success"), callChannel(activity, "startService", mapOf("mac" to mac, "timer" to 3, "enable" to 1)))
        val intent = shadowOf(app).nextStartedService
        assertEquals(CustomForegroundService::class.java.name, intent.component!!.className)
        assertEquals(mac, intent.getStringExtra(CustomForegroundService.EXTRA_MAC))
        assertEquals(3, intent.getIntExtra(CustomForegroundService.EXTRA_TIMER_IN_SECONDS, -1))
        assertEquals(1, intent.getIntExtra(CustomForegroundService.EXTRA_ENABLE, -1))
        callChannel(activity, "startService", mapOf("mac" to mac, "enable" to 1))
        assertFalse(shadowOf(app).nextStartedService.hasExtra(CustomForegroundService.EXTRA_TIMER_IN_SECONDS))
    }

    @Test
    fun connectToDevicesAnswersOnceEveryDeviceIsConnected() {
        val activity = openActivity().get()
        val macs = listOf(newMac(), newMac())
        macs.forEach { device(it) }
        val answers = callChannel(activity, "connectToDevices", mapOf("macs" to macs))
        assertTrue(until { answers.isNotEmpty() })
        assertEquals(listOf("success"), answers)
        macs.forEach { assertNotNull(BluetoothSingleton.findContainer(it).rxConnection) }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(listOf("notImplemented"), callChannel(openActivity().get(), "blink"))
    }
}
