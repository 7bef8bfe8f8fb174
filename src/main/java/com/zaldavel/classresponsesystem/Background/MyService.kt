/*
 * Uploads feedback rows stored offline to the server and deletes each row once the server
 * acknowledges it. onCreate puts the service in the foreground, and onStartCommand schedules the
 * runnable r on the handler; every 15 seconds, while connected, r reads rows through dbHandler and
 * starts one pushOfflineData task per row. Each task sends its row as query parameters of a
 * request, and in onPostExecute deletes the row on status "true", "expired" or "submitted",
 * stopping the service once no offline data remains. onDestroy cancels the loop and, if rows are
 * still stored, broadcasts to Restarter so the service starts again.
 */
package com.zaldavel.classresponsesystem.Background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.zaldavel.classresponsesystem.Config
import com.zaldavel.classresponsesystem.DBHelper
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

class MyService : Service() {
    /**
     * Shared by the upload loop, every pushOfflineData task and onDestroy.
     */
    val dbHandler = DBHelper(this, null)

    override fun onCreate() {
        super.onCreate()
        // From API 26 on, a foreground notification needs a channel; lower levels take the bare
        // Notification branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startMyOwnForeground()
        else startForeground(1, Notification())
    }
    private fun startMyOwnForeground() {
        // The channel is created at IMPORTANCE_NONE, and the notification uses PRIORITY_MIN.
        val NOTIFICATION_CHANNEL_ID = "example.permanence"
        val channelName = "Background Service"
        val chan = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_NONE
        )
        chan.setLightColor(Color.BLUE)
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
        val manager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        manager.createNotificationChannel(chan)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        val notification = notificationBuilder.setOngoing(true)
            .setContentTitle("App is running in background")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        // Uses id 2, while the pre-API-26 branch in onCreate uses id 1.
        startForeground(2, notification)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        startTask()
        // START_STICKY makes the system recreate the service after it is killed; it then starts it
        // again with a null intent.
        return Service.START_STICKY
    }

    private val handler = Handler()
    // Pushes offline rows while connected, then reschedules itself every 15 seconds
    val r: Runnable = object : Runnable {
        override fun run() {
            if (Config.isConnected(this@MyService))
                loadIntoList()
            // Reposted even when offline, so connectivity is checked again 15 seconds later.
            handler.postDelayed(this, 15000L)
        }
    }

    fun startTask() {
        // The first run comes 1 second after the start command.
        handler.postDelayed(r, 1000)
    }

    fun stopTask() {
        // Removes any pending post of r, which ends the 15-second loop.
        handler.removeCallbacks(r)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTask()
        // Asks for a restart only while rows remain unsent.
        if (dbHandler.hasOfflineData()) {
            val broadcastIntent = Intent()
            broadcastIntent.action = "restartservice"
            broadcastIntent.setClass(this, Restarter::class.java)
            sendBroadcast(broadcastIntent)
        }
    }

    fun loadIntoList() {
        // The !! throws if getSingleRow returns null.
        val cursor = dbHandler.getSingleRow()!!
        // On an empty cursor, isAfterLast is true straight away, so the loop body never runs.
        cursor.moveToFirst()
        while (!cursor.isAfterLast()) {
                // Each row gets its own asynchronous task; the 11 values are passed in the order
                // doInBackground reads them as params[0] to params[10].
                pushOfflineData(cursor.getString(cursor.getColumnIndex("id"))).execute(
                    cursor.getString(cursor.getColumnIndex("session_code")),
                    cursor.getString(cursor.getColumnIndex("device_id")),
                    cursor.getString(cursor.getColumnIndex("q1")),
                    cursor.getString(cursor.getColumnIndex("q2")),
                    cursor.getString(cursor.getColumnIndex("q3")),
                    cursor.getString(cursor.getColumnIndex("q4")),
                    cursor.getString(cursor.getColumnIndex("q5")),
                    cursor.getString(cursor.getColumnIndex("q6")),
                    cursor.getString(cursor.getColumnIndex("today_learned")),
                    cursor.getString(cursor.getColumnIndex("wanna_learn")),
                    cursor.getString(cursor.getColumnIndex("comment"))
                    )
            cursor.moveToNext()
        }
        // Closing here is possible because every value was already copied out as a String.
        cursor.close()
    }


    // rowId is the stored row that is deleted once the server has answered for it.
    inner class pushOfflineData(private val rowId: String): AsyncTask<String, Void, String?>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * A null value becomes the text "null" before encoding; for example, "a b&c" is sent as
         * "a+b%26c".
         */
        private fun encode(value: String?): String = URLEncoder.encode(value.toString(), "UTF-8")

        override fun doInBackground(vararg params: String): String? {
            val url = URL("${Config.host}/submit_offline_feedback.php?session_code=${encode(params[0])}" +
                    "&device_id=${encode(params[1])}" +
                    "&q1=${encode(params[2])}&q2=${encode(params[3])}&q3=${encode(params[4])}" +
                    "&q4=${encode(params[5])}&q5=${encode(params[6])}&q6=${encode(params[7])}" +
                    "&today_learned=${encode(params[8])}&wanna_learn=${encode(params[9])}&comment=${encode(params[10])}")
            // A failed request gives null, and the row waits for the next run.
            return try { url.readText() } catch (e: IOException) { null }
        }

        /**
         * Runs on the main thread after doInBackground has returned.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // No reply, or one that is not the server's status, keeps the row for the next run.
            val response = try { JSONObject(result ?: "") } catch (e: JSONException) { JSONObject() }
            val status = response.optString("status")
            // Any other status leaves the row in place for a later run.
            when {
                status == "true" -> {
                    dbHandler.deleteRow(rowId)
                }
                status == "expired" -> {
                    dbHandler.deleteRow(rowId)
                }
                status == "submitted" -> {
                    dbHandler.deleteRow(rowId)
                }
            }
            // Checked after every task, so the service stops as soon as the last row is deleted;
            // onDestroy then finds no data and sends no restart broadcast.
            if (!dbHandler.hasOfflineData())
                stopSelf()
        }

    }

}
