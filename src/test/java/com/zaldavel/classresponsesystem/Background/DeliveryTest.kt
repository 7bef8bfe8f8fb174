/*
 * Runs MyService under Robolectric against a ClassServer or a bare HTTP server on loopback, then
 * checks what reached the server, what stayed in DBHelper's table, and whether the service stopped
 * itself or was started again. Config is a shared object, so each test that points Config.host at
 * its own server saves the old value first and puts it back in finally. Time moves by idling the
 * main looper, which runs the service's timed work and the replies it handles.
 */
package com.zaldavel.classresponsesystem.Background

import ClassServer
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zaldavel.classresponsesystem.Config
import com.zaldavel.classresponsesystem.DBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = DBHelper(app, null)

    /**
     * Every row shares the device id and answers and differs only in session code. The text "a
     * b&c" holds a space and an ampersand; ClassServer splits the query on '&', so it comes back
     * whole only if it was URL-encoded.
     */
    private fun store(sessionCode: String) =
        db.insertRow(sessionCode, "device-42", "1", "2", "3", "4", "1", "2", "a b&c", "more", "")

    @Test
    fun sendsEachStoredResponseThenStops() {
        // Port 0 lets the system pick a free port. Only "ABCDE" and "FGHIJ" are open, so a row
        // stored as "EXPIRED" is answered "expired" and never added to received.
        val server = ClassServer(0, listOf("ABCDE", "FGHIJ"))
        val host = Config.host
        Config.host = "http://localhost:${server.port()}"
        try {
            store("ABCDE")
            store("FGHIJ")
            store("EXPIRED")
            val service = Robolectric.buildService(MyService::class.java, Intent(app, MyService::class.java))
                .create().startCommand(0, 1).get()
            // The test expects the service to post a foreground notification with id 2 once it is
            // started.
            assertEquals(2, shadowOf(service).lastForegroundNotificationId)

            // Each timed run sends one row; the reply comes back on the main thread.
            val deadline = System.currentTimeMillis() + 20_000
            // The loop advances looper time in one-second steps until the service stops itself or
            // 20 real seconds pass. The short sleep gives other threads time to finish the
            // request.
            while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(10)
            }
            assertTrue(shadowOf(service).isStoppedBySelf)
            // The table must be empty even though the "EXPIRED" row was never recorded by the
            // server, so an expired reply still clears that row.
            assertFalse(db.hasOfflineData())
            // Server order follows delivery order, and the expected order is the order of
            // insertion.
            assertEquals(listOf("ABCDE", "FGHIJ"), server.received.map { it["session_code"] })
            val first = server.received[0]
            assertEquals("device-42", first["device_id"])
            assertEquals(listOf("1", "2", "3", "4", "1", "2"), (1..6).map { first["q$it"] })
            // The empty comment arrives as "", which ClassServer's parser yields for both
            // "comment=" and a bare "comment".
            assertEquals(listOf("a b&c", "more", ""), listOf(first["today_learned"], first["wanna_learn"], first["comment"]))
        } finally {
            Config.host = host
            // Stopping in finally frees the port even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun failedDeliveryKeepsTheResponse() {
        // Background AsyncTask work runs inline on the calling thread, so each looper idle
        // completes a whole delivery attempt.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        store("ABCDE")
        val errorPage = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers 200 with an HTML body instead of the JSON status. A length of 0 makes
        // the body chunked.
        errorPage.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write("<html>Error</html>".toByteArray()) } }
        errorPage.start()
        val host = Config.host
        Config.host = "http://localhost:${errorPage.address.port}"
        try {
            val service = Robolectric.buildService(MyService::class.java).create().startCommand(0, 1).get()
            // The first run meets an error page, the next one no server at all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // After stop(0) no server is left, so the next attempt cannot connect at all.
            errorPage.stop(0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            // The row must survive both the HTML reply and the refused connection, and the service
            // must still be running.
            assertTrue(db.hasOfflineData())
            assertFalse(shadowOf(service).isStoppedBySelf)
        } finally {
            Config.host = host
        }
    }

    @Test
    fun stickyRestartWithoutIntentKeepsRunning() {
        val service = Robolectric.buildService(MyService::class.java).create().get()
        // A null intent is what a sticky restart delivers, and the test expects START_STICKY
        // again.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1))
    }

    @Test
    fun destroyedWithWaitingResponsesIsRestarted() {
        store("ABCDE")
        Robolectric.buildService(MyService::class.java).create().destroy()
        // Idling runs the work that destroy posted, such as the toast and the restart.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Service restarted", ShadowToast.getTextOfLatestToast())
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun destroyedWithEmptyQueueStaysStopped() {
        Robolectric.buildService(MyService::class.java).create().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // With no stored rows, destroy leads to no broadcast and no new start.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }
}
