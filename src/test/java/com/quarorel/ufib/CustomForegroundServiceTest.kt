package com.quarorel.ufib

import android.app.Notification
import android.content.Intent
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

class CustomForegroundServiceTest : Harness() {
    private val mac = newMac()
    private val container by lazy { BluetoothSingleton.findContainer(mac) }

    /** Starts the service for [mac] and waits until its timer runs. */
    private fun startTimer(seconds: Int) = startService(switchIntent(mac, seconds)).also { assertTrue(until { container.timerJob != null }) }

    @Test
    fun showsForegroundNotificationThatOpensMainActivity() {
        val notification = shadowOf(Robolectric.buildService(CustomForegroundService::class.java).create().get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(app.getString(R.string.notification_message), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(app.getString(R.string.ticker_text), notification.tickerText.toString())
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun timerSwitchesOnThenOffAndEndsServiceAndProcess() {
        val device = device(mac)
        val controller = startTimer(1)
        // Holds the off write's confirmation until the timer's coroutine has ended, as a slow device does.
        device.holdConfirmations = true
        assertTrue(until { container.timerJob!!.isCompleted && device.writes.size == 2 })
        device.holdConfirmations = false
        assertTrue(until { stopped(controller) })
        assertEquals(listOf("01FF007D", "00FF007D"), device.writes.map(::hex))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun timerZeroWritesOnceAndServiceGoesOn() {
        val device = device(mac)
        val controller = startService(switchIntent(mac, 0))
        assertTrue(until { device.writes.size == 1 })
        assertEquals(listOf("01FF007D"), device.writes.map(::hex))
        assertNull(container.timerJob)
        assertFalse(stopped(controller))
    }

    @Test
    fun startAgainReplacesTheRunningTimer() {
        device(mac)
        val controller = startTimer(1)
        val first = container.timerJob!!
        controller.withIntent(switchIntent(mac, 5)).startCommand(0, 2)
        assertTrue(until { container.timerJob != first })
        assertTrue(first.isCancelled)
    }

    @Test
    fun secondStartWhileConnectingWaitsForTheSameConnection() {
        val device = device(mac)
        val controller = startService(switchIntent(mac, 0))
        controller.withIntent(switchIntent(mac, 0)).startCommand(0, 2)
        assertTrue(until { device.writes.size == 2 })
        assertFalse(stopped(controller))
    }

    @Test
    fun missingExtraTriesNoConnection() {
        startService(switchIntent(mac, null))
        assertTrue(BluetoothSingleton.connections.isEmpty())
    }

    @Test
    fun refusedConnectionStopsService() {
        device(mac).accepts = false
        val controller = startService(switchIntent(mac, 5))
        assertTrue(until { stopped(controller) })
    }

    @Test
    fun droppedLinkDuringTimerCancelsItAndStopsService() {
        val device = device(mac)
        val controller = startTimer(5)
        val timer = container.timerJob!!
        device.dropLink()
        assertTrue(until { stopped(controller) })
        assertTrue(timer.isCancelled)
        assertEquals(1, device.writes.size)
    }

    @Test
    fun tryFinishLeavesServiceWhileTimerRuns() {
        device(mac)
        val controller = startTimer(5)
        controller.withIntent(Intent().putExtra(CustomForegroundService.TRY_FINISH, true)).startCommand(0, 2)
        assertFalse(stopped(controller))
    }

    @Test
    fun tryFinishWithoutTimerStopsServiceAndKeepsProcessWhileActivityRuns() {
        openActivity()
        // An earlier test's dropped link may end the process before the activity opens.
        ShadowProcess.clearKilledProcesses()
        assertTrue(stopped(startService(Intent().putExtra(CustomForegroundService.TRY_FINISH, true))))
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun destroyCancelsTimersAndDropsConnectionsWhileActivityIsClosed() {
        device(mac)
        val controller = startTimer(5)
        val timer = container.timerJob!!
        val connection = container.establishConnectionSubscribe!!
        controller.destroy()
        assertTrue(timer.isCancelled)
        assertTrue(connection.isDisposed)
        assertFalse(CustomForegroundService.isRunNow)
    }

    @Test
    fun destroyKeepsConnectionsWhileActivityRuns() {
        openActivity()
        val device = device(mac)
        val controller = startService(switchIntent(mac, 0))
        assertTrue(until { device.writes.size == 1 })
        controller.destroy()
        assertFalse(container.establishConnectionSubscribe!!.isDisposed)
    }
}
