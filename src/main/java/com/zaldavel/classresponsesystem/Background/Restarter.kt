/*
 * Receives the broadcast sent by MyService.onDestroy and starts MyService again, but only while
 * the database still holds offline rows. From API 26 it calls startForegroundService, which
 * MyService meets by calling startForeground in onCreate. The log entry and the toast appear even
 * when no restart follows.
 */
package com.zaldavel.classresponsesystem.Background

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast
import com.zaldavel.classresponsesystem.DBHelper

class Restarter : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val dbHandler = DBHelper(context, null)
        Log.i("Broadcast Listened", "Service tried to stop")
        Toast.makeText(context, "Service restarted", Toast.LENGTH_SHORT).show()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (dbHandler.hasOfflineData())
                context.startForegroundService(Intent(context, MyService::class.java))
        } else {
            if (dbHandler.hasOfflineData())
                context.startService(Intent(context, MyService::class.java))
        }
    }
}
