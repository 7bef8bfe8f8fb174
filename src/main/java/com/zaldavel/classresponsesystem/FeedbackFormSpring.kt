/*
 * Collects one offline feedback response for a session. onCreate reads the session code from the
 * launching intent and builds six four-option questions through initQuestions. It then wires the
 * done button to checkSubmissions. initQuestions must run first, because qus1 to qus6 are lateinit
 * and are read during validation. A valid submit sends the answers to dbHandler.insertRow, may
 * start MyService and closes the activity; an invalid one shows a toast and leaves the form open.
 */
package com.zaldavel.classresponsesystem

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.zaldavel.classresponsesystem.Background.MyService

class FeedbackFormSpring : AppCompatActivity() {

    /**
     * The activity itself, used only for the validation toast.
     */
    val context = this
    /**
     * Constructed with the activity during instance initialization, before onCreate runs; its
     * second argument is null.
     */
    val dbHandler = DBHelper(this, null)
    /**
     * The empty default is always replaced in onCreate.
     */
    var session_code = ""

    /**
     * Each qusN is one inflated question row; reading one before initQuestions assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var qus1: View
    lateinit var qus2: View
    lateinit var qus3: View
    lateinit var qus4: View
    lateinit var qus5: View
    lateinit var qus6: View

    /**
     * Assigned only on a valid submit, just before insertRow reads it.
     */
    lateinit var comment: String

    /**
     * Stays null unless a valid submit finds hasOfflineData true.
     */
    var mServiceIntent: Intent? = null


    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_form_spring)

        // The !! throws NullPointerException if the activity is launched without a "session_code"
        // extra, so every caller must supply it.
        session_code = intent.getStringExtra("session_code")!!


        findViewById<TextView>(R.id.class_title).text = "OFFLINE RESPONSE"

        // Must run before the click listener can fire, since checkSubmissions reads qus1 to qus6.
        initQuestions()

        findViewById<CardView>(R.id.done_btn)
            .setOnClickListener {

                checkSubmissions()

            }

    }


    fun checkSubmissions() {

        // Checks are combined with the non-short-circuit infix and, so every question is evaluated
        // even after one fails; only the combined flag is used.
        var isValid = true

        isValid = isValid and isOneSelected(qus1)
        isValid = isValid and isOneSelected(qus2)
        isValid = isValid and isOneSelected(qus3)
        isValid = isValid and isOneSelected(qus4)
        isValid = isValid and isOneSelected(qus5)
        isValid = isValid and isOneSelected(qus6)

        // A field passes only with at least two characters after trimming: "  a " fails, "ab"
        // passes.
        isValid = isValid and (findViewById<EditText>(R.id.input_today_learned).text.toString()
            .trim().length > 1)
        isValid = isValid and (findViewById<EditText>(R.id.input_wanna_learn).text.toString()
            .trim().length > 1)


        if (isValid) {

            // The optional comment is not trimmed, unlike the two required fields; an empty field
            // yields "".
            comment = if (findViewById<EditText>(R.id.input_comment).text.toString().length < 1) {
                ""
            } else {
                findViewById<EditText>(R.id.input_comment).text.toString()
            }

            // The answers are stored as "1" to "4", and the three text fields as typed; MyService
            // URL-encodes them when it sends them. The row goes into local storage, and the
            // device's ANDROID_ID identifies the respondent.
            dbHandler.insertRow(
                session_code,
                Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID),
                getSelected(qus1),
                getSelected(qus2),
                getSelected(qus3),
                getSelected(qus4),
                getSelected(qus5),
                getSelected(qus6),
                findViewById<EditText>(R.id.input_today_learned).text.toString().trim(),
                findViewById<EditText>(R.id.input_wanna_learn).text.toString().trim(),
                comment
            )

            // startService is called only when hasOfflineData is true and
            // Config.isMyServiceRunning reports MyService as not running.
            if (dbHandler.hasOfflineData()) {
                mServiceIntent = Intent(this, MyService::class.java)
                if (!Config.isMyServiceRunning(MyService::class.java, this)) {
                    startService(mServiceIntent)
                }
            }

            // The toast and finish happen whether or not the service was started.
            Toast.makeText(this, "Your response will be delivered when internet will be available.", Toast.LENGTH_LONG)
                .show()

            finish()

        } else {

            // One message covers every failure, including a text field that is too short.
            Toast.makeText(context, "You must answer all the questions", Toast.LENGTH_SHORT)
                .show()

        }

    }

    fun initQuestions() {

        // Inflates with the application context rather than the activity.
        val inflater = LayoutInflater.from(applicationContext)

        // set question views
        qus1 = inflater.inflate(
            R.layout.row_question,
            findViewById(R.id.container_set1),
            false

        )
        qus1.findViewById<TextView>(R.id.question)
            .text = "How is your online weekly class discussion organized in Blended Learning Center (BLC)?"

        qus2 = inflater.inflate(
            R.layout.row_question,
            findViewById(R.id.container_set1),
            false

        )
        qus2.findViewById<TextView>(R.id.question)
            .text = "How is your online weekly class discussion material provided in BLC?"

        qus3 = inflater.inflate(
            R.layout.row_question,
            findViewById(R.id.container_set1),
            false

        )
        qus3.findViewById<TextView>(R.id.question)
            .text = "How is your online weekly class interaction in BLC?"

        qus4 = inflater.inflate(
            R.layout.row_question,
            findViewById(R.id.container_set1),
            false

        )
        qus4.findViewById<TextView>(R.id.question)
            .text = "Teacher spends discussion time online using Google meet or other platforms."

        qus5 = inflater.inflate(
            R.layout.row_question,
            findViewById(R.id.container_set1),
            false

        )
        qus5.findViewById<TextView>(R.id.question)
            .text = "Teacher make discussion in online interesting."

        qus6 = inflater.inflate(
            R.layout.row_question,
            findViewById(R.id.container_set1),
            false

        )
        qus6.findViewById<TextView>(R.id.question)
            .text = "Teacher inspires for additional learning in online."


        // add to views to container
        findViewById<LinearLayout>(R.id.container_set1)
            .addView(qus1)
        findViewById<LinearLayout>(R.id.container_set1)
            .addView(qus2)
        findViewById<LinearLayout>(R.id.container_set2)
            .addView(qus3)
        findViewById<LinearLayout>(R.id.container_set2)
            .addView(qus4)
        findViewById<LinearLayout>(R.id.container_set2)
            .addView(qus5)
        findViewById<LinearLayout>(R.id.container_set3)
            .addView(qus6)


        // Each call binds listeners to that row's own buttons, so choices in different questions
        // don't affect each other.
        initSingleChoice(qus1)
        initSingleChoice(qus2)
        initSingleChoice(qus3)
        initSingleChoice(qus4)
        initSingleChoice(qus5)
        initSingleChoice(qus6)

    }


    // keeps the four options of one question mutually exclusive
    fun initSingleChoice(quesView: View) {


        // The listener runs after the click has updated the button; if opt_1 is checked, the other
        // three are cleared. Clicking an already checked RadioButton leaves it checked, so an
        // answer can be changed but not removed.
        quesView.findViewById<RadioButton>(R.id.opt_1)
            .setOnClickListener {

                if (quesView.findViewById<RadioButton>(R.id.opt_1).isChecked) {

                    quesView.findViewById<RadioButton>(R.id.opt_2).isChecked = false
                    quesView.findViewById<RadioButton>(R.id.opt_3).isChecked = false
                    quesView.findViewById<RadioButton>(R.id.opt_4).isChecked = false

                }

            }

        quesView.findViewById<RadioButton>(R.id.opt_2)
            .setOnClickListener {

                if (quesView.findViewById<RadioButton>(R.id.opt_2).isChecked) {

                    quesView.findViewById<RadioButton>(R.id.opt_1).isChecked = false
                    quesView.findViewById<RadioButton>(R.id.opt_3).isChecked = false
                    quesView.findViewById<RadioButton>(R.id.opt_4).isChecked = false

                }

            }

        quesView.findViewById<RadioButton>(R.id.opt_3)
            .setOnClickListener {

                if (quesView.findViewById<RadioButton>(R.id.opt_3).isChecked) {

                    quesView.findViewById<RadioButton>(R.id.opt_1).isChecked = false
                    quesView.findViewById<RadioButton>(R.id.opt_2).isChecked = false
                    quesView.findViewById<RadioButton>(R.id.opt_4).isChecked = false

                }

            }

        quesView.findViewById<RadioButton>(R.id.opt_4)
            .setOnClickListener {

                if (quesView.findViewById<RadioButton>(R.id.opt_4).isChecked) {

                    quesView.findViewById<RadioButton>(R.id.opt_1).isChecked = false
                    quesView.findViewById<RadioButton>(R.id.opt_2).isChecked = false
                    quesView.findViewById<RadioButton>(R.id.opt_3).isChecked = false

                }

            }


    }


    /**
     * The non-short-circuit infix or looks up all four buttons; the result is true if any one is
     * checked.
     */
    fun isOneSelected(quesView: View): Boolean {

        return (
                quesView.findViewById<RadioButton>(R.id.opt_1).isChecked
                        or quesView.findViewById<RadioButton>(R.id.opt_2).isChecked
                        or quesView.findViewById<RadioButton>(R.id.opt_3).isChecked
                        or quesView.findViewById<RadioButton>(R.id.opt_4).isChecked
                )
    }

    /**
     * Options are tested in order 1 to 3. Any other state, including no option checked, yields
     * "4"; checkSubmissions calls this only after isOneSelected passed, so there "4" means opt_4.
     * For example, opt_3 checked gives "3".
     */
    fun getSelected(quesView: View): String {

        if (quesView.findViewById<RadioButton>(R.id.opt_1).isChecked)
            return "1"

        if (quesView.findViewById<RadioButton>(R.id.opt_2).isChecked)
            return "2"

        if (quesView.findViewById<RadioButton>(R.id.opt_3).isChecked)
            return "3"

        return "4"

    }

}
