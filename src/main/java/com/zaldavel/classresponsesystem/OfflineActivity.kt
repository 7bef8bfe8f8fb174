/*
 * Shows a screen for use without a network, where a user types a session code and still fills in
 * feedback that is stored for later delivery. On creation it starts MyService when DBHelper
 * reports stored rows and wires a button back to MainActivity once a connection returns. The done
 * button acts only offline with a code longer than four characters. It confirms through a dialog,
 * then either refuses a code already in the local table or opens FeedbackForm with the trimmed
 * code.
 */
package com.zaldavel.classresponsesystem

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.zaldavel.classresponsesystem.Background.MyService

class OfflineActivity : AppCompatActivity() {
    val context: OfflineActivity = this
    var mServiceIntent : Intent ?= null
    val dbHandler = DBHelper(this, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContentWindow()
        setContentView(R.layout.activity_offline)

        // Tapping the bottom container leaves this screen only when Config reports a connection;
        // finish removes it from the back stack.
        findViewById<LinearLayout>(R.id.bottom_container).setOnClickListener {
            if (Config.isConnected(context))
            {
                startActivity(Intent(context, MainActivity::class.java))
                finish()
            }
            else
            {
                Toast.makeText(context, "Connection not available", Toast.LENGTH_SHORT).show()
            }
        }

        // The service is started only when stored rows exist and the running check reports it
        // absent.
        if (dbHandler.hasOfflineData())
        {
            mServiceIntent = Intent(context, MyService::class.java)
            if (!Config.isMyServiceRunning(MyService::class.java, context)) {
                startService(mServiceIntent)
            }
        }

        findViewById<ImageButton>(R.id.done_btn).setOnClickListener {

            val session_code = findViewById<EditText>(R.id.session_code).text.toString()
            // The trimmed length must exceed four: " AB12 " trims to four characters and is
            // ignored without a message, while "AB123" goes on.
            if (session_code.trim().length <= 4)
            {
                return@setOnClickListener
            }

            // While connected this button does nothing; the dialog below is reached only offline.
            if (Config.isConnected(context))
            {
                return@setOnClickListener
            }


            val builder = AlertDialog.Builder(context)
            with(builder)
            {
                setTitle("No Internet Connection")
                setMessage("You are not connected to internet. You may still provide feedback. Once you'll be connected your response will be delivered.")
                // The field is read again when Proceed is tapped, trimmed, and checked against
                // stored session codes, so this device submits a given code only once.
                setPositiveButton("Proceed"){dialogInterface, which ->

                    if (dbHandler.existingSessionCode(findViewById<EditText>(R.id.session_code).text.toString().trim()))
                    {
                        Toast.makeText(context, "Feedback submitted already.", Toast.LENGTH_SHORT).show()
                    }
                    else
                    {
                        val intent = Intent(context, FeedbackForm::class.java)
                        intent.putExtra("session_code", findViewById<EditText>(R.id.session_code).text.toString().trim())
                        startActivity(intent)
                    }

                }
                setNegativeButton("Cancel"){dialogInterface, which ->
                    Toast.makeText(applicationContext, android.R.string.no, Toast.LENGTH_SHORT).show()
                }
                show()
            }

        }
    }

    /**
     * Called before setContentView so the window flags are set before the layout is inflated; on
     * Lollipop and later the status bar turns transparent and content is laid out beneath it.
     */
    private fun setupContentWindow() {
        //        Set status bar to transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            //                Set the Content window from start to end
            val decorView: View = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}
