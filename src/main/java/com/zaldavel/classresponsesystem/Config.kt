package com.zaldavel.classresponsesystem

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager

object Config {
    /**
     * The class server's base URL; MyService appends /submit_offline_feedback.php to it. It points
     * at this machine, where the stand-in in stubs/ listens, and a run or a test may set another.
     */
    var host = "http://localhost:8080"

    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
