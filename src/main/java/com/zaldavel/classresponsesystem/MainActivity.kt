package com.zaldavel.classresponsesystem

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The online screen that OfflineActivity opens once the connection is back.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
