/*
 * Collects one offline feedback response for a session and queues it for later delivery. onCreate
 * reads the session code and builds six four-option question rows with initQuestions. The done
 * button runs checkSubmissions, which checks the answers with isOneSelected and reads them with
 * getSelected. It then inserts one row through DBHelper, starts MyService if queued rows exist and
 * the service is not running, and closes the screen. The question views set by initQuestions are
 * shared state that checkSubmissions reads, so they must be built before the button listener can
 * fire.
 */
package com.zaldavel.classresponsesystem

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.zaldavel.classresponsesystem.Background.MyService

class FeedbackForm : AppCompatActivity() {

    /**
     * Each of these holds one inflated row_question view; they are assigned in initQuestions, and
     * any read before that throws because they are lateinit.
     */
    lateinit var qus1: View
    lateinit var qus2: View
    lateinit var qus3: View
    lateinit var qus4: View
    lateinit var qus5: View
    lateinit var qus6: View

    /**
     * This is assigned only on the valid branch of checkSubmissions, just before it is passed to
     * insertRow.
     */
    lateinit var comment: String

    val context = this
    /**
     * This is built at field initialisation, before onCreate runs, with the activity as its
     * context.
     */
    val dbHandler = DBHelper(this, null)
    var session_code: String = ""

    var mServiceIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedback_form)

        // The !! makes the activity throw on launch if the starting intent has no session_code
        // extra.
        session_code = intent.getStringExtra("session_code")!!
        findViewById<TextView>(R.id.class_title).text = "OFFLINE RESPONSE"
        initQuestions()


        // The listener is attached after initQuestions, so every qus view is already assigned when
        // checkSubmissions runs.
        findViewById<CardView>(R.id.done_btn).setOnClickListener {
            checkSubmissions()
        }


    }

    fun checkSubmissions() {

        // Non-short-circuit and evaluates every check. The learned text must be longer than one
        // character after trimming, so "a" fails and " ab " passes. The wanna-learn field is not
        // checked and may be empty.
        if (isOneSelected(qus1) and
            isOneSelected(qus2) and
            isOneSelected(qus3) and
            isOneSelected(qus4) and
            isOneSelected(qus5) and
            isOneSelected(qus6) and
            (findViewById<EditText>(R.id.input_today_learned).text.toString().trim().length > 1)) {


            // The comment is not trimmed, unlike the other text fields. All three are stored as
            // typed; MyService URL-encodes them when it sends them.
            if (findViewById<EditText>(R.id.input_comment).text.toString().length < 1) {
                // An empty field gives an empty string rather than leaving the lateinit property
                // unassigned.
                comment = ""
            } else {
                comment = findViewById<EditText>(R.id.input_comment).text.toString()
            }


            // Insert offlineRsp in database
            dbHandler.insertRow(
                session_code,
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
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

            // trigger service
            if (dbHandler.hasOfflineData()) {
                // The service is started only when queued offline rows exist and it is not already
                // running.
                mServiceIntent = Intent(this, MyService::class.java)
                // A new intent is built on each submission, but startService is called only when
                // the running check reports false.
                if (!Config.isMyServiceRunning(MyService::class.java, this)) {
                    startService(mServiceIntent)
                }
            }

            Toast.makeText(
                this,
                "Your response will be delivered when internet will be available.",
                Toast.LENGTH_LONG
            ).show()


            // The screen closes right after the toast, whether or not the service was started; the
            // response already sits in the database.
            finish()


        } else {
            Toast.makeText(context, "You must answer all the questions", Toast.LENGTH_SHORT).show()
        }

    }

    fun initQuestions() {
        val inflater = LayoutInflater.from(applicationContext)

        // Passing the container with attachToRoot false lets the row take that parent's layout
        // params without being added yet; the addView calls below add it.
        qus1 = inflater.inflate(
            R.layout.row_question,
            findViewById<ViewGroup>(R.id.container_set1),
            false
        )
        qus1.findViewById<TextView>(R.id.question).text = "How is your online weekly class discussion organized in Blended Learning Center (BLC)?"

        qus2 = inflater.inflate(
            R.layout.row_question,
            findViewById<ViewGroup>(R.id.container_set1),
            false
        )
        qus2.findViewById<TextView>(R.id.question).text = "How is your online weekly class discussion material provided in BLC?"

        qus3 = inflater.inflate(
            R.layout.row_question,
            findViewById<ViewGroup>(R.id.container_set1),
            false
        )
        qus3.findViewById<TextView>(R.id.question).text = "How is your online weekly class interaction in BLC?"

        qus4 = inflater.inflate(
            R.layout.row_question,
            findViewById<ViewGroup>(R.id.container_set1),
            false
        )
        qus4.findViewById<TextView>(R.id.question).text = "Teacher spends discussion time online using Google meet or other platforms."

        qus5 = inflater.inflate(
            R.layout.row_question,
            findViewById<ViewGroup>(R.id.container_set1),
            false
        )
        qus5.findViewById<TextView>(R.id.question).text = "Teacher make discussion in online interesting."

        qus6 = inflater.inflate(
            R.layout.row_question,
            findViewById<ViewGroup>(R.id.container_set1),
            false
        )
        qus6.findViewById<TextView>(R.id.question).text = "Teacher inspires for additional learning in online."

        // The order of these addView calls sets the on-screen order, so qus1 is shown first.
        findViewById<LinearLayout>(R.id.container_set1).addView(qus1)
        findViewById<LinearLayout>(R.id.container_set1).addView(qus2)
        findViewById<LinearLayout>(R.id.container_set1).addView(qus3)
        findViewById<LinearLayout>(R.id.container_set1).addView(qus4)
        findViewById<LinearLayout>(R.id.container_set1).addView(qus5)
        findViewById<LinearLayout>(R.id.container_set1).addView(qus6)


        // Exclusivity is wired per row after inflation. getSelected depends on at most one option
        // being checked, because it returns the first checked option it finds.
        initSingleChoice(qus1)
        initSingleChoice(qus2)
        initSingleChoice(qus3)
        initSingleChoice(qus4)
        initSingleChoice(qus5)
        initSingleChoice(qus6)
    }


    /**
     * Each option's click handler unchecks the other three when the clicked one ends up checked.
     * Clicking an already checked RadioButton leaves it checked, so an answer can be changed but
     * not cleared.
     */
    fun initSingleChoice(quesView: View) {
        quesView.findViewById<RadioButton>(R.id.opt_1).setOnClickListener {
            if (quesView.findViewById<RadioButton>(R.id.opt_1).isChecked) {
                quesView.findViewById<RadioButton>(R.id.opt_2).isChecked = false
                quesView.findViewById<RadioButton>(R.id.opt_3).isChecked = false
                quesView.findViewById<RadioButton>(R.id.opt_4).isChecked = false
            }
        }

        quesView.findViewById<RadioButton>(R.id.opt_2).setOnClickListener {
            if (quesView.findViewById<RadioButton>(R.id.opt_2).isChecked) {
                quesView.findViewById<RadioButton>(R.id.opt_1).isChecked = false
                quesView.findViewById<RadioButton>(R.id.opt_3).isChecked = false
                quesView.findViewById<RadioButton>(R.id.opt_4).isChecked = false
            }
        }

        quesView.findViewById<RadioButton>(R.id.opt_3).setOnClickListener {
            if (quesView.findViewById<RadioButton>(R.id.opt_3).isChecked) {
                quesView.findViewById<RadioButton>(R.id.opt_1).isChecked = false
                quesView.findViewById<RadioButton>(R.id.opt_2).isChecked = false
                quesView.findViewById<RadioButton>(R.id.opt_4).isChecked = false
            }
        }

        quesView.findViewById<RadioButton>(R.id.opt_4).setOnClickListener {
            if (quesView.findViewById<RadioButton>(R.id.opt_4).isChecked) {
                quesView.findViewById<RadioButton>(R.id.opt_1).isChecked = false
                quesView.findViewById<RadioButton>(R.id.opt_2).isChecked = false
                quesView.findViewById<RadioButton>(R.id.opt_3).isChecked = false
            }
        }

    }

    /**
     * This returns true if any of the four options is checked. Non-short-circuit or reads all
     * four.
     */
    fun isOneSelected(quesView: View): Boolean {
        return (quesView.findViewById<RadioButton>(R.id.opt_1).isChecked or
                quesView.findViewById<RadioButton>(R.id.opt_2).isChecked or
                quesView.findViewById<RadioButton>(R.id.opt_3).isChecked or
                quesView.findViewById<RadioButton>(R.id.opt_4).isChecked)

    }

    /**
     * Options are tested in order 1 to 4 and the first checked one wins. For example, if opt_3 is
     * checked, this returns "3".
     */
    fun getSelected(quesView: View): String {
        if (quesView.findViewById<RadioButton>(R.id.opt_1).isChecked) {
            return "1"
        } else if (quesView.findViewById<RadioButton>(R.id.opt_2).isChecked) {
            return "2"
        } else if (quesView.findViewById<RadioButton>(R.id.opt_3).isChecked) {
            return "3"
        } else if (quesView.findViewById<RadioButton>(R.id.opt_4).isChecked) {
            return "4"
        }

        // checkSubmissions calls this only after isOneSelected has passed for every question, so
        // this path is not reached from there.
        return "4"
    }


}
